/*
 * Runs signing, RSA encryption, enveloping, the file-based variants and CertTool against the
 * implementation that CryptionFactory.getInstance returns. One 1024-bit RSAKey is generated once
 * in the class setup and is shared by every test. Test data comes from a seeded generator, so a
 * later call with the same length rebuilds the same bytes and no copy has to be kept. Error cases
 * are checked by their error code and message, and CertTool by the integer codes it returns.
 */
package ccit.security;

import static org.junit.Assert.*;

import ccit.security.key.MachineKey;
import ccit.security.key.RSAKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftCryptionTest {
    /**
     * Filled once in generateKey before any test runs; the tests only read it.
     */
    private static RSAKey key;
    private static byte[] plain = "software path".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void generateKey() throws Exception {
        key = new RSAKey();
        key.setKeySizeInBits(1024);
        CryptionFactory.getInstance().generateKey(key);
    }

    private static byte[] random(int length) {
        byte[] data = new byte[length];
        // The length doubles as the seed, so random(10000) gives the same bytes every time, while
        // random(10001) differs in both length and content.
        new Random(length).nextBytes(data);
        return data;
    }

    @Test
    public void signAndVerifyRawAndBase64() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        byte[] raw = cry.sign("SHA1_WITH_RSA", key, plain, false);
        assertTrue(cry.verify("SHA1_WITH_RSA", key, plain, raw));
        byte[] pem = cry.sign("MD5_WITH_RSA", key, plain, true);
        // With the flag true the signature comes back in a form that checkPEM accepts.
        assertNotNull(MiscTools.checkPEM(pem));
        assertTrue(cry.verify("MD5_WITH_RSA", key, plain, pem));
        assertFalse(cry.verify("MD5_WITH_RSA", key, "software patH".getBytes(), pem));
        // A signature made with MD5_WITH_RSA must not verify under SHA1_WITH_RSA.
        assertFalse(cry.verify("SHA1_WITH_RSA", key, plain, pem));
    }

    @Test
    public void encryptWithOneKeyDecryptWithTheOther() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        // Data encrypted with either half of the pair must decrypt with the other half, in both
        // directions.
        byte[] enc = cry.encrypt("ATTRIB_RSA_PUBLIC_KEY", key, plain);
        assertArrayEquals(plain, cry.decrypt("ATTRIB_RSA_PRIVATE_KEY", key, enc));
        enc = cry.encrypt("ATTRIB_RSA_PRIVATE_KEY", key, plain);
        assertArrayEquals(plain, cry.decrypt("ATTRIB_RSA_PUBLIC_KEY", key, enc));
    }

    @Test
    public void envelopAndOpen() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        byte[] data = random(9000);
        // 9000 bytes go through with the flag true, and the short plain text goes through with it
        // false.
        assertArrayEquals(data, cry.open("SDBI", key, cry.envelop("SDBI", key, data, true)));
        assertArrayEquals(plain, cry.open("SDBI", key, cry.envelop("SDBI", key, plain, false)));
    }

    @Test
    public void bigFileSignAndVerify() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        File file = folder.newFile();
        Files.write(file.toPath(), random(10000));
        byte[] signed = cry.BigFileSign("SHA1_WITH_RSA", file.getPath(), key, true);
        assertTrue(cry.BigFileVerify("SHA1_WITH_RSA", file.getPath(), key, signed));
        // The file signature also verifies over the same 10000 bytes held in memory, so it covers
        // exactly the file's content.
        assertTrue(cry.verify("SHA1_WITH_RSA", key, random(10000), signed));
        Files.write(file.toPath(), random(10001));
        assertFalse(cry.BigFileVerify("SHA1_WITH_RSA", file.getPath(), key, signed));
        // A missing file makes BigFileSign return null rather than throw.
        assertNull(cry.BigFileSign("SHA1_WITH_RSA", file.getPath() + ".none", key, false));
    }

    @Test
    public void bigFileEnvelopAndOpen() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        File in = folder.newFile();
        File env = folder.newFile();
        File out = folder.newFile();
        Files.write(in.toPath(), random(10000));
        cry.BigFileEnvelop("SDBI", in.getPath(), env.getPath(), key);
        cry.BigFileOpen("SDBI", env.getPath(), out.getPath(), key);
        // Calling random(10000) again rebuilds the original content to compare with what was
        // opened.
        assertArrayEquals(random(10000), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void wrongKeyTypeOrAlgorithmThrows() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        // Four different mistakes (wrong key class, unsupported algorithm, wrong key attribute,
        // and a key that was never generated) must all give the same code and message.
        CryptionException[] errors = {
            assertThrows(CryptionException.class, () -> cry.sign("SHA1_WITH_RSA", new MachineKey(), plain, false)),
            assertThrows(CryptionException.class, () -> cry.sign("SHA256_WITH_RSA", key, plain, false)),
            assertThrows(CryptionException.class, () -> cry.encrypt("ATTRIB_RSA_KEY", key, plain)),
            assertThrows(CryptionException.class, () -> cry.envelop("SDBI", new RSAKey(), plain, false))};
        for (CryptionException e : errors) {
            assertEquals(2006, e.getErrorCode());
            assertEquals("wrong alg or key type not adopt to the alg", e.getMessage());
        }
    }

    @Test
    public void certToolPrintsTheCodesOfTest() throws Throwable {
        // The program is named in full because org.junit.Test is imported; its output is compared
        // as five whitespace-separated codes.
        String printed = TestKeys.printed(() -> ccit.security.Test.main(new String[0]));
        assertArrayEquals(new String[] {"2", "0", "0", "2", "3"}, printed.trim().split("\\s+"));
    }

    @Test
    public void certToolCodes() throws Exception {
        CertTool tool = new CertTool();
        RSAKey cakey = TestKeys.newKey();
        // The CA certificate is self-signed with serial 1. The user certificate runs from
        // yesterday for 30 days, the expired one from 30 days ago to yesterday, and the forged one
        // names the CA as issuer but is signed with the user's own key.
        String ca = new String(Base64.encode(TestKeys.selfSigned(cakey, "C=CN, O=CATT, CN=CA", 1)));
        String user = new String(Base64.encode(TestKeys.cert(key, "C=CN, CN=User", cakey, "C=CN, O=CATT, CN=CA", 2, -1, 30)));
        String expired = new String(Base64.encode(TestKeys.cert(key, "C=CN, CN=User", cakey, "C=CN, O=CATT, CN=CA", 3, -30, -1)));
        String forged = new String(Base64.encode(TestKeys.cert(key, "C=CN, CN=User", key, "C=CN, O=CATT, CN=CA", 4, -1, 30)));
        assertEquals(0, tool.VerifyCert(user, ca));
        assertEquals(1, tool.VerifyCert("not a certificate", ca));
        // Swapping the arguments checks the CA certificate against the user certificate as issuer,
        // which gives 2.
        assertEquals(2, tool.VerifyCert(ca, user));
        assertEquals(3, tool.VerifyCert(forged, ca));
        assertEquals(4, tool.VerifyCert(expired, ca));

        String signature = new String(CryptionFactory.getInstance().sign("SHA1_WITH_RSA", key, plain, true));
        assertEquals(0, tool.VerifySignature(new String(plain), signature, user, 2));
        assertEquals(3, tool.VerifySignature("changed", signature, user, 2));
        // The same valid signature and certificate give 1 when the last argument is 3 instead of
        // 2.
        assertEquals(1, tool.VerifySignature(new String(plain), signature, user, 3));
    }
}
