/*
 * Runs a fixed set of checks through one CertTool instance and prints each integer result. Four
 * text literals named cert, cacert, rcert and certlist are paired and passed to VerifyCert. Then
 * cert is passed to VerifySignature along with two digit strings and the value 1. Each result is
 * printed right after its call, so the output lines follow call order: four VerifyCert results,
 * then the VerifySignature result. Nothing is compared or asserted in code, so the printed numbers
 * are the whole output.
 */
package ccit.security;

public class Test
{

    /**
     * Nothing is read from args; every input below is a literal written into the method.
     */
    public static void main(String[] args){
        // Held as one literal and handed unchanged to VerifyCert and VerifySignature, so editing
        // any character changes what both calls receive.
        String cert= "MIICPjCCAaegAwIBAgICAQQwDQYJKoZIhvcNAQEEBQAwSjELMAkGA1UEBhMCQ04xDTALBgNVBAoTBENBVFQxLDAqBgNVBAMTI1N1Ym9yZGluYXRlIENBIENlcnRpZmljYXRlIEZvciBUZXN0MB4XDTAwMDEwNTA5MTkzM1oXDTMzMDEwNTA5MTkzM1owLjELMAkGA1UEBhMCQ04xDTALBgNVBAoTBENBVFQxEDAOBgNVBAMTB2xpdSB3ZWkwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAKCmXzsYzX5h87Ht2fpRf8IWEdsiaXhNZNLBFwUnw2Y2Do6le7WWlQ8SPuJ7bEXD/5M2GmRPpp7HrlQ3FYJM0A1b0AsE0qH7vsyjcMbbNrne++818dQ058mxzanJ2R0SJsx4ashWT1VhyK6F/z+GFvfEDNP++3u04jUQtN2qHGuPAgMBAAGjTzBNMB8GA1UdIwQYMBaAFEF9XjljX0AtfFWOU4oGT8xVvlr/MB0GA1UdDgQWBBRkSDG3iZ/DebNKuvAfHB4haCKOczALBgNVHQ8EBAMCBPAwDQYJKoZIhvcNAQEEBQADgYEAbdPsgfJMqNWKuNnor/6qd58asH85LmB1S5bWkSFHTmS322d07LwssOUJYPd4gbvj9eziCSgOGIixMHyAFDAU4rN/ORdbkW2C5TkireCMg9Wp+kr1ge2d+zYwb2UufhykakZ0QT2Zj5CEX2JPyrfEP12H+t4wyvGLPqD38eU0nLo=";
        // Built from seven adjacent literals joined with +, which the compiler folds into a single
        // constant. The split carries no meaning, but adding spaces or line breaks inside a piece
        // would change the value.
        String cacert="MIICZDCCAc2gAwIBAgIBAjANBgkqhkiG9w0BAQUFADBEMQswCQYDVQQGEwJDTjENMAsGA1UEChMEQ0FUVDEmMCQGA1UEAxMdUm9vdCBDQSBDZXJ0aWZp"+
                      "Y2F0ZSBGb3IgVGVzdCAwHhcNMDAwMTA1MDczNzE1WhcNMzQwMTA1MDczNzE1WjBKMQswCQYDVQQGEwJDTjENMAsGA1UEChMEQ0FUVDEsMCoGA1UEAxMjU3Vi"+
                      "b3JkaW5hdGUgQ0EgQ2VydGlmaWNhdGUgRm9yIFRlc3QwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAM2al230CASRiuonkaHrXtwBLD6+WuwcXqvh/PXc"+
                      "MjozIDzA1jt4K8h3ibAU4JKiGLN9VI+YySOxFMOwueppd5oH9XFaPEDKFbHiLL8XO4PwfedqPvL07CtGeOc5UOqn1VcDhTLnnZbDxQ4YsZ3OcpBpvLi28r46h29h"+
                      "wg8+AO87AgMBAAGjYDBeMB8GA1UdIwQYMBaAFKMFDG7zporiOtDG4i41NkhleftTMB0GA1UdDgQWBBRBfV45Y19ALXxVjlOKBk/MVb5a/zALBgNVHQ8EBAMCAfYw"+
                      "DwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQUFAAOBgQCU6OHQl2xPDLVpbOEzPFIV2dB/lFM8lSXDrhSPwLu+HjI/0ybcsX1eAQy3oLU8dwg/wCmj7vgM"+
                      "8gb2MJUA9E/Ookcda5jHzdzMAx6PQQ1+/t6lEh7mKt6VXlDYhowjvIItK9qHPnTB2uWKvtci4jeHsAtj2xuB5OlJ4XQARPLWcQ==";
        // Laid out the same way as cacert; rcert is the second argument in the first two
        // VerifyCert calls.
        String rcert="MIICPTCCAaagAwIBAgIBATANBgkqhkiG9w0BAQUFADBEMQswCQYDVQQGEwJDTjENMAsGA1UEChMEQ0FUVDEmMCQGA1UEAxMdUm9vdCBDQSBDZXJ0aWZp"+
                      "Y2F0ZSBGb3IgVGVzdCAwHhcNMDAwMTA1MDczNTEyWhcNMzUwMTA1MDczNTEyWjBEMQswCQYDVQQGEwJDTjENMAsGA1UEChMEQ0FUVDEmMCQGA1UEAxMdUm9v"+
                      "dCBDQSBDZXJ0aWZpY2F0ZSBGb3IgVGVzdCAwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJoWtyeeGfq8CCmytuVdusSx8tPK4CZWH1isUKZmON450QtZ"+
                      "XjhYmzuS0QwnmgDKE3lxnVRLYyOKKrrjY11ODFKVfWd/ZUsMGNYtF+H3WIltF5uxKezreIvv1sg1yyQVrCYGLqOefpDeVv65jOiDvZxoJ4NKjxutqqsA2qy6r2cT"+
                      "AgMBAAGjPzA9MB0GA1UdDgQWBBSjBQxu86aK4jrQxuIuNTZIZXn7UzALBgNVHQ8EBAMCAfYwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQUFAAOBgQCB"+
                      "55vFyrER352i6xvhp7d3YB1+LfUCK+/NRmlyAmLy+yh9FgyPRKRY3o5bFHnqSuCvaEWxrdLMQIYsoFtyon2Ih8RBQLfJtKBsvlqYs05TnlRm3Oatm6jzXWU4palL"+
                      "/XB2NS53e4mogtxi0U45J1ity4n2EKvHowbPY9L3NcgRSQ==";
        // Joined the same way, and the one-character piece "x" is part of the value, so it must
        // stay between its neighbours.
        String certlist=
                    "MIIE5gYJKoZIhvcNAQcCoIIE1zCCBNMCAQExADALBgkqhkiG9w0BBwGgggS7MIICTzCCAbigAwIBAgIBBTANBgkqhkiG9w0BAQQFADBKMQswCQYDVQQGEwJDTjENMAsGA1UEChMEQ0FUVDEsMCoGA1UEAxMjU3Vi"+
                    "b3JkaW5hdGUgQ0EgQ2VydGlmaWNhdGUgRm9yIFRlc3QwHhcNMDAwMTA1MDc0MTM4WhcNMzMwMTA1MDc0MTM4WjBAMQswCQYDVQQGEwJDTjENMAsGA1UEChMEQ0FUVDEiMCAGA1UEAxMZQmFuayBDZXJ0aWZpY2F0"+
                    "ZSBGb3IgVGVzdDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAw5xN2GGDSoP2KuifvefKc/m9Z/pu2e6QHItCJ65j51QhhEFlzMjh+3PTEvPBD4Rg2OAGuhnng9h3E8zPwgFptn6dzo6b6piuL5CoKt5o"+
                    "GqT5/Bx1pGYcS1IloGSOVUAIQ7zEPSd11Jme2vGciLJpklSD2LkOlDAV6wwSkgU2ajcCAwEAAaNPME0wHwYDVR0jBBgwFoAUQX1eOWNfQC18VY5TigZPzFW+Wv8wHQYDVR0OBBYEFJC7cH+h7/Q/G8MM1G"+
                    "aDzGuTk14GMAsGA1UdDwQEAwIE8DANBgkqhkiG9w0BAQQFAAOBgQBzuOFTfVOWJOq1k1VQ3qHXbUM/qoYaQLotdkgciD0IYkau0hj6ihDEGGwMPe72j7Ks2LeE2RjgB2ZBuX7tsC4Kw7yn3Flxc8Pv"+
                    "Osa9ccsBXhT3QDnV5VwjjJ2URV9Vggoaj5PbjKul4I2coFO2tpqlSJckkH3uxFfTF1MWWILjaDCCAmQwggHNoAMCAQICAQIwDQYJKoZIhvcNAQEFBQAwRDELMAkGA1UEBhMCQ04xDTALBgNVBAoTBENBVFQ"+
                    "x"+
                    "JjAkBgNVBAMTHVJvb3QgQ0EgQ2VydGlmaWNhdGUgRm9yIFRlc3QgMB4XDTAwMDEwNTA3MzcxNVoXDTM0MDEwNTA3MzcxNVowSjELMAkGA1UEBhMCQ04xDTALBgNVBAoTBENBVFQxLDAqBgNVBAMTI1N1"+
                    "Ym9yZGluYXRlIENBIENlcnRpZmljYXRlIEZvciBUZXN0MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNmpdt9AgEkYrqJ5Gh617cASw+vlrsHF6r4fz13DI6MyA8wNY7eCvId4mwFOCSohizfVSP"+
                    "mMkjsRTDsLnqaXeaB/VxWjxAyhWx4iy/FzuD8H3naj7y9OwrRnjnOVDqp9VXA4Uy552Ww8UOGLGdznKQaby4tvK+OodvYcIPPgDvOwIDAQABo2AwXjAfBgNVHSMEGDAWgBSjBQxu86aK4jrQxuIuNTZI"+
                    "ZXn7UzAdBgNVHQ4EFgQUQX1eOWNfQC18VY5TigZPzFW+Wv8wCwYDVR0PBAQDAgH2MA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEFBQADgYEAlOjh0JdsTwy1aWzhMzxSFdnQf5RTPJUlw64Uj8C7vh4y"+
						"P9Mm3LF9XgEMt6C1PHcIP8Apo+74DPIG9jCVAPRPzqJHHWuYx83czAMej0ENfv7epRIe5irelV5Q2IaMI7yCLSvahz50wdrlir7XIuI3h7ALY9sbgeTpSeF0AETy1nExAA==";
        // The same instance serves all five calls below.
        CertTool test=new CertTool();
        // rc is reused for every result, so each print has to come before the next call overwrites
        // it.
        int rc=test.VerifyCert(cert,rcert);
        System.out.println(rc);
        rc=test.VerifyCert(cacert,rcert);
        System.out.println(rc);
        // cacert moves into the second argument here, the position rcert held in the two calls
        // above.
        rc=test.VerifyCert(cert,cacert);
        System.out.println(rc);
        // The single certlist literal takes the second argument in place of one of the single
        // values.
        rc=test.VerifyCert(cacert,certlist);
        System.out.println(rc);

        // The first two arguments are fixed digit strings, and cert is reused from the VerifyCert
        // calls.
        rc=test.VerifySignature("23232323","3424324",cert,1);
        System.out.println(rc);

    }
}
