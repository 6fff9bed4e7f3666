package ccit.security;

import ccit.security.key.RSAKey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;

/**
 * Certificate and signature checks. Certificates and signatures are Base64 text of DER.
 */
public class CertTool {

    /**
     * Verify a certificate against its issuer
     *
     * @param cert   is the certificate to check
     * @param cacert is one issuer certificate or a PKCS#7 certificate list
     * @return 0 when a certificate of cacert whose subject is cert's issuer verifies cert's
     *         signature and cert is within its validity dates now;
     *         1 cert or cacert unreadable;
     *         2 no certificate of cacert is cert's issuer;
     *         3 the signature of cert is wrong;
     *         4 cert is outside its validity dates
     */
    public int VerifyCert(String cert, String cacert) {
        X509Certificate usercert;
        Collection cacerts;
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            usercert = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(
                    Base64.decode(MiscTools.checkPEM(cert.getBytes()))));
            cacerts = fact.generateCertificates(new ByteArrayInputStream(
                    Base64.decode(MiscTools.checkPEM(cacert.getBytes()))));
        } catch (Exception e) {
            return 1;
        }
        int rc = 2;
        for (Iterator it = cacerts.iterator(); it.hasNext();) {
            X509Certificate ca = (X509Certificate) it.next();
            if (!ca.getSubjectX500Principal().equals(usercert.getIssuerX500Principal()))
                continue;
            try {
                usercert.verify(ca.getPublicKey());
            } catch (Exception e) {
                rc = 3;
                continue;
            }
            try {
                usercert.checkValidity();
                return 0;
            } catch (Exception e) {
                return 4;
            }
        }
        return rc;
    }

    /**
     * Verify a signature with the public key of a certificate
     *
     * @param plain     is the signed text
     * @param signature is the Base64 signature
     * @param cert      is the signer's certificate
     * @param alg       is 1 MD5_WITH_RSA, 2 SHA1_WITH_RSA
     * @return 0 when the signature verifies;
     *         1 the certificate, the signature or alg unreadable;
     *         3 the signature is wrong
     */
    public int VerifySignature(String plain, String signature, String cert, int alg) {
        try {
            String signalgorithm = "";
            if (alg == 1)
                signalgorithm = "MD5_WITH_RSA";
            else if (alg == 2)
                signalgorithm = "SHA1_WITH_RSA";
            RSAKey key = new RSAKey();
            key.setCert(cert.getBytes());
            if (CryptionFactory.getInstance().verify(signalgorithm, key, plain.getBytes(), signature.getBytes()))
                return 0;
            return 3;
        } catch (Exception e) {
            return 1;
        }
    }
}
