/*
 * Checks how an RSAKey takes in key material: a private key stored encrypted under a password, a
 * public key read from a DER or Base64 certificate, and DER key bytes turned into JCA keys by
 * PrivateKeyFromDER.
 */
package ccit.security;

import static org.junit.Assert.*;

import ccit.security.key.RSAKey;

import java.security.Signature;
import java.util.Random;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class KeyTest {

    @Test
    public void passwordProtectedPrivateKey() throws Exception {
        Encrypt enc = new Encrypt();
        byte[] privatekey = TestKeys.newKey().getPrivatekey();
        // Seed 1 fixes these 9000 bytes across runs; data this long shows the password decryption
        // is not limited to key-sized input.
        byte[] longer = new byte[9000];
        new Random(1).nextBytes(longer);
        for (byte[] data : new byte[][] {privatekey, longer}) {
            RSAKey key = new RSAKey();
            key.setPrivatekey(enc.encrypt("11111111", data), "11111111");
            assertArrayEquals(data, key.getPrivatekey());
            // With the wrong password, setPrivatekey does not throw, but the stored bytes differ
            // from the original.
            key.setPrivatekey(enc.encrypt("11111111", data), "22222222");
            assertFalse(java.util.Arrays.equals(data, key.getPrivatekey()));
        }
    }

    @Test
    public void publicKeyFromCertificate() throws Exception {
        RSAKey owner = TestKeys.newKey();
        byte[] cert = TestKeys.selfSigned(owner, "C=CN, CN=Alice", 1);
        for (byte[] form : new byte[][] {cert, Base64.encode(cert)}) {
            RSAKey key = new RSAKey();
            key.setCert(form);
            assertArrayEquals(cert, key.getCert());
            assertArrayEquals(owner.getPublickey(), key.getPublickey());
        }
    }

    @Test
    public void privateKeyFromDER() throws Exception {
        RSAKey key = TestKeys.newKey();
        byte[] plain = "der keys".getBytes();
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(PrivateKeyFromDER.getRPKS(key.getPrivatekey()));
        sig.update(plain);
        byte[] signed = sig.sign();
        byte[] spki = PrivateKeyFromDER.getPublicKey(key.getPublickey()).getEncoded();
        // getPublicKeyFormSPK reads the SubjectPublicKeyInfo form that getEncoded gives, while
        // getPublicKey reads PKCS#1.
        sig.initVerify(PrivateKeyFromDER.getPublicKeyFormSPK(spki));
        sig.update(plain);
        assertTrue(sig.verify(signed));
        // Public key bytes are no RSAPrivateKey, so getRPKS returns null rather than throwing.
        assertNull(PrivateKeyFromDER.getRPKS(key.getPublickey()));
    }
}
