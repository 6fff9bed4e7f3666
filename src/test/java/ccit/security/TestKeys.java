/*
 * Helpers that build 1024-bit RSA keys, X.509 certificates signed through Bouncy Castle, and a way
 * to capture what a program prints to System.out. The certificate helpers take the subject's
 * public key from one RSAKey and sign with the private key of another, which lets a test make a
 * valid, expired or forged certificate.
 */
package ccit.security;

import ccit.security.key.RSAKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.function.ThrowingRunnable;

/**
 * Keys, certificates and printed output for the tests.
 */
public class TestKeys {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86400000L;

    /**
     * Generates the key through SoftCryption directly, so the result does not depend on which
     * implementation the factory currently holds.
     */
    static RSAKey newKey() throws Exception {
        RSAKey key = new RSAKey();
        key.setKeySizeInBits(1024);
        new SoftCryption().generateKey(key);
        return key;
    }

    /**
     * DER certificate of subject's key, issued by issuerkey, valid from now + fromDays to now + toDays
     */
    static byte[] cert(RSAKey key, String subject, RSAKey issuerkey, String issuer, int serial,
            int fromDays, int toDays) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setSubjectDN(new X509Name(subject));
        gen.setIssuerDN(new X509Name(issuer));
        // The int day count is widened to long when multiplied by DAY, so large offsets do not
        // overflow.
        gen.setNotBefore(new Date(System.currentTimeMillis() + fromDays * DAY));
        gen.setNotAfter(new Date(System.currentTimeMillis() + toDays * DAY));
        gen.setPublicKey(PrivateKeyFromDER.getPublicKey(key.getPublickey()));
        gen.setSignatureAlgorithm("SHA1withRSA");
        // The signature uses issuerkey, not the key that the issuer name belongs to, so a
        // mismatched issuerkey yields a forged certificate.
        return gen.generate(PrivateKeyFromDER.getRPKS(issuerkey.getPrivatekey())).getEncoded();
    }

    static byte[] selfSigned(RSAKey key, String dn, int serial) throws Exception {
        // Valid from yesterday for a year, with the same key and name as both subject and issuer.
        return cert(key, dn, key, dn, serial, -1, 365);
    }

    /**
     * What a program's main prints
     */
    static String printed(ThrowingRunnable main) throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            // System.out is restored even when main throws, so later tests print normally.
            System.setOut(stdout);
        }
        return out.toString();
    }
}
