/*
 * Round-trips PKCS7 signed packages, PKCS10 requests and PKCS12 files with software keys. makeKeys
 * creates two RSA keys, each with a self-signed certificate, once for the class, and every test
 * gets a fresh PKCS7. The tests cover signatures with and without an embedded certificate; outside
 * certificates given as DER, Base64, a PKCS#7 certificate path, a plain DER sequence or a list; an
 * added second signer; tampered content; DN parsing of a request; and loading a built PFX with the
 * JDK KeyStore.
 */
package ccit.security;

import static org.junit.Assert.*;

import ccit.security.key.RSAKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCSTest {
    private static final String DN = "C=CN, O=CATT, CN=Alice";
    private static RSAKey key;
    private static byte[] cert;
    private static RSAKey otherkey;
    private static byte[] othercert;
    private static byte[] plain = "pkcs7 content".getBytes();
    /**
     * An instance field, so JUnit gives each test its own PKCS7.
     */
    private PKCS7 p7 = new PKCS7();

    @BeforeClass
    public static void makeKeys() throws Exception {
        key = TestKeys.newKey();
        cert = TestKeys.selfSigned(key, DN, 7);
        otherkey = TestKeys.newKey();
        othercert = TestKeys.selfSigned(otherkey, "C=CN, O=CATT, CN=Bob", 8);
    }

    private static Certificate x509(byte[] der) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static ArrayList list(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    /**
     * data with the first occurrence of from replaced by to
     */
    private static byte[] replace(byte[] data, byte[] from, byte[] to) {
        // ISO-8859-1 maps each byte to one char and back, so binary DER survives the round trip;
        // from is used as a regular expression, which holds for the plain words the tests pass.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        return text.replaceFirst(new String(from), new String(to)).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void signWithEmbeddedCertificate() throws Exception {
        // With both flags true the package is Base64, as checkPEM shows, and carries the
        // certificate, which verify hands back in certarray.
        byte[] pack = p7.sign("SHA1_WITH_RSA", plain, key, Base64.encode(cert), "SOFT", true, true);
        assertNotNull(MiscTools.checkPEM(pack));
        assertArrayEquals(plain, p7.getPlain(pack));
        ArrayList certarray = new ArrayList();
        assertTrue(p7.verify(pack, "SOFT", certarray));
        assertArrayEquals(cert, (byte[]) certarray.get(0));

        byte[] bare = p7.sign("MD5_WITH_RSA", plain, key, cert, "SOFT", false, false);
        assertArrayEquals(plain, p7.getPlain(bare));
        // With no embedded certificate and none given from outside, verify returns false.
        assertFalse(p7.verify(bare, "SOFT", new ArrayList()));
    }

    @Test
    public void verifyWithOutsideCertificates() throws Exception {
        byte[] bare = p7.sign("MD5_WITH_RSA", plain, key, cert, "SOFT", false, false);
        // The same certificates are offered as DER, Base64, a JDK PKCS#7 certificate path and a
        // bare DER SEQUENCE; the signer's certificate is second in the multi-certificate forms, so
        // verify must search past the first.
        byte[] certlist = CertificateFactory.getInstance("X.509")
                .generateCertPath(list(x509(othercert), x509(cert))).getEncoded("PKCS7");
        DEREncodableVector seq = new DEREncodableVector();
        seq.add(new ASN1InputStream(othercert).readObject());
        seq.add(new ASN1InputStream(cert).readObject());
        byte[] certseq = new DERSequence(seq).getEncoded();
        for (byte[] certs : new byte[][] {cert, Base64.encode(cert), certlist, certseq}) {
            ArrayList certarray = new ArrayList();
            assertTrue(p7.verify(bare, certs, "SOFT", certarray));
            // certarray receives the signer's certificate, not the first one offered.
            assertArrayEquals(cert, (byte[]) certarray.get(0));
        }
        // The other certificate alone cannot verify this signature.
        assertFalse(p7.verify(bare, othercert, "SOFT", new ArrayList()));

        ArrayList certarray = new ArrayList();
        // In the list form each element is one DER certificate.
        assertTrue(p7.verify(bare, list(othercert, cert), "SOFT", certarray));
        assertArrayEquals(cert, (byte[]) certarray.get(0));
        assertFalse(p7.verify(bare, list(othercert), "SOFT", new ArrayList()));
    }

    @Test
    public void addsignThenSpecialverify() throws Exception {
        byte[] pack = p7.sign("SHA1_WITH_RSA", plain, key, cert, "SOFT", true, false);
        // A second signer, using MD5 and the other key, is added to a package already signed with
        // SHA-1.
        byte[] both = p7.addsign("MD5_WITH_RSA", pack, otherkey, othercert, "SOFT", true, true);
        assertArrayEquals(plain, p7.getPlain(both));
        // specialverify takes the certificates of both signers from outside.
        assertTrue(p7.specialverify(both, list(cert, othercert), "SOFT"));
        assertTrue(p7.verify(both, "SOFT", new ArrayList()));
        // Given only the second signer's certificate, the package signed by the first key alone
        // fails.
        assertFalse(p7.specialverify(pack, list(othercert), "SOFT"));

        // the added signer's certificate is loaded into a package that held none
        byte[] bare = p7.sign("SHA1_WITH_RSA", plain, key, cert, "SOFT", false, false);
        ArrayList certarray = new ArrayList();
        // With the first signer's certificate given from outside, verify succeeds and puts the
        // added signer's certificate first in certarray.
        assertTrue(p7.verify(p7.addsign("MD5_WITH_RSA", bare, otherkey, othercert, "SOFT", true, false), cert, "SOFT", certarray));
        assertArrayEquals(othercert, (byte[]) certarray.get(0));

        // One letter of the content changed inside the decoded DER breaks both kinds of
        // verification.
        byte[] changed = replace(Base64.decode(both), plain, "pkcs7 cOntent".getBytes());
        assertFalse(p7.specialverify(changed, list(cert), "SOFT"));
        assertFalse(p7.verify(changed, "SOFT", new ArrayList()));
    }

    @Test
    public void pkcs10ParsesAndChecksItsSignature() throws Exception {
        // A request signed with each digest must parse; the JDK provider SunRsaSign does the
        // signing.
        for (String alg : new String[] {"SHA1withRSA", "MD5withRSA"}) {
            byte[] request = new PKCS10CertificationRequest(alg, new X509Name("C=CN, O=CATT, CN=Alice, E=alice@example.com"),
                    PrivateKeyFromDER.getPublicKey(key.getPublickey()), null,
                    PrivateKeyFromDER.getRPKS(key.getPrivatekey()), "SunRsaSign").getEncoded();
            PKCS10 p10 = new PKCS10(Base64.encode(request));
            // DN names come back as short forms in their order, and getDNItem finds an item by
            // short name in any case, by OID, or as E.
            assertEquals(Arrays.asList("C", "O", "CN", "E"), p10.getDNNames());
            assertEquals("Alice", p10.getDNItem("cn"));
            assertEquals("CATT", p10.getDNItem("2.5.4.10"));
            assertEquals("alice@example.com", p10.getDNItem("E"));
            // A name absent from the DN gives null.
            assertNull(p10.getDNItem("OU"));
            assertArrayEquals(key.getPublickey(), p10.getPublicKey());

            // One changed letter in the subject breaks the request signature, and the constructor
            // reports this as 1002.
            byte[] changed = replace(request, "Alice".getBytes(), "Alicf".getBytes());
            PKCS10Exception e = assertThrows(PKCS10Exception.class, () -> new PKCS10(changed));
            assertEquals(1002, e.getErrorCode());
        }
    }

    @Test
    public void pkcs12OpensWithTheJdkKeyStore() throws Exception {
        PKCS12 p12 = new PKCS12();
        p12.addCertAndVkey(cert, key.getPrivatekey(), "alice");
        p12.addCertAndVkey(Base64.encode(othercert), otherkey.getPrivatekey(), "bob");
        // An empty certificate is refused with code 1201.
        PKCS12Exception e = assertThrows(PKCS12Exception.class, () -> p12.addCertAndVkey(new byte[0], key.getPrivatekey(), "x"));
        assertEquals(1201, e.getErrorCode());

        File pfx = File.createTempFile("pkcs12", ".pfx");
        pfx.deleteOnExit();
        assertTrue(MiscTools.writefile(pfx.getPath(), p12.makepfx("secret", false)));
        // writefile reports failure as false: the path puts a file under the pfx file, which is
        // not a directory.
        assertFalse(MiscTools.writefile(new File(pfx, "in a file").getPath(), p12.makepfx("secret", false)));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(MiscTools.readfile(pfx.getPath())), "secret".toCharArray());
        // Exactly the two entries added above are loaded.
        assertEquals(2, store.size());
        for (String alias : Collections.list(store.aliases())) {
            byte[] der = store.getCertificate(alias).getEncoded();
            // The entry's certificate tells which key pair it belongs to.
            RSAKey owner = Arrays.equals(der, cert) ? key : otherkey;
            assertArrayEquals(owner == key ? cert : othercert, der);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign((PrivateKey) store.getKey(alias, "secret".toCharArray()));
            sig.update(plain);
            // A JDK signature made with the private key from the store verifies through the
            // factory instance with the original RSAKey, so the PFX kept the key intact.
            assertTrue(CryptionFactory.getInstance().verify("SHA1_WITH_RSA", owner, plain, sig.sign()));
        }
    }
}
