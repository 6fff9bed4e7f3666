/*
 * Runs the card operations of CryptionFactory once for each of the two devices, Machine and
 * P11Machine, using card key number 3. Each test invokes the device before it runs and releases it
 * afterwards, so the card is initialised and freed per test and the factory's shared instance does
 * not carry over. Sign, verify, encrypt, envelopes and file signatures are round-tripped, four
 * threads check that concurrent calls get their own results, and refused keys are checked by their
 * exception messages.
 */
package ccit.security;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import ccit.security.key.MachineKey;
import ccit.security.key.RSAKey;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The crypto card jobs through CryptionFactory, against the card stand-in of stubs/card.
 */
@RunWith(Parameterized.class)
public class MachineTest {
    @Parameters(name = "{0}")
    public static Object[] devices() {
        // Each device name also becomes the test's displayed name, through name = {0}.
        return new Object[] {"Machine", "P11Machine"};
    }

    @Parameter
    public String device;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CryptionInterface cry;
    private MachineKey key = new MachineKey();
    private byte[] plain = "card data".getBytes();

    @Before
    public void invoke() throws Exception {
        CryptionFactory.invoke(device);
        cry = CryptionFactory.getInstance();
        // Key number 3 is set on every run; the same number is signed with and verified against
        // throughout.
        key.setKeyNumber(3);
    }

    @After
    public void release() throws Exception {
        CryptionFactory.release();
    }

    @Test
    public void signAndVerify() throws Exception {
        byte[] signed = cry.sign("SHA1_WITH_RSA", key, plain, false);
        assertTrue(cry.verify("SHA1_WITH_RSA", key, plain, signed));
        byte[] pem = cry.sign("MD5_WITH_RSA", key, plain, true);
        assertTrue(cry.verify("MD5_WITH_RSA", key, plain, pem));
        // One changed letter in the data makes the MD5 signature fail.
        assertFalse(cry.verify("MD5_WITH_RSA", key, "card datA".getBytes(), pem));
        MachineKey other = new MachineKey();
        other.setKeyNumber(4);
        // A signature made with key 3 does not verify with key 4, so the key number chooses the
        // key pair.
        assertFalse(cry.verify("SHA1_WITH_RSA", other, plain, signed));
    }

    @Test
    public void threadsGetTheirOwnResults() throws Exception {
        // the key is made on its first use, before the threads share it
        cry.sign("SHA1_WITH_RSA", key, plain, false);
        // Exceptions in a thread would not fail the test on their own, so they are collected here;
        // the synchronized list takes adds from all four threads.
        List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each thread has its own data, so a result handed to the wrong thread would fail the
            // compare.
            byte[] mine = ("thread " + t).getBytes();
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 200; i++) {
                        byte[] enc = cry.encrypt("ATTRIB_RSA_PUBLIC_KEY", key, mine);
                        assertArrayEquals(mine, cry.decrypt("ATTRIB_RSA_PRIVATE_KEY", key, enc));
                        assertTrue(cry.verify("SHA1_WITH_RSA", key, mine, cry.sign("SHA1_WITH_RSA", key, mine, false)));
                    }
                } catch (Exception | AssertionError e) {
                    // Wrapping in Exception lets AssertionError go into the same list.
                    failures.add(new Exception(e));
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
        // Comparing against an empty list makes the failure message show every exception
        // collected.
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void envelopAndOpen() throws Exception {
        assertArrayEquals(plain, cry.open("SDBI", key, cry.envelop("SDBI", key, plain, true)));
    }

    @Test
    public void encryptAndDecrypt() throws Exception {
        byte[] enc = cry.encrypt("ATTRIB_RSA_PUBLIC_KEY", key, plain);
        assertArrayEquals(plain, cry.decrypt("ATTRIB_RSA_PRIVATE_KEY", key, enc));
        enc = cry.encrypt("ATTRIB_RSA_PRIVATE_KEY", key, plain);
        assertArrayEquals(plain, cry.decrypt("ATTRIB_RSA_PUBLIC_KEY", key, enc));
    }

    @Test
    public void bigFileSignAndVerify() throws Exception {
        File file = folder.newFile();
        // A file of 10000 zero bytes is signed, then rewritten as 10001 bytes; that one extra
        // trailing byte is enough to make verify false.
        Files.write(file.toPath(), new byte[10000]);
        byte[] signed = cry.BigFileSign("MD5_WITH_RSA", file.getPath(), key, true);
        assertTrue(cry.BigFileVerify("MD5_WITH_RSA", file.getPath(), key, signed));
        Files.write(file.toPath(), new byte[10001]);
        assertFalse(cry.BigFileVerify("MD5_WITH_RSA", file.getPath(), key, signed));
    }

    @Test
    public void generatedKeyWorksOnTheSoftwarePath() throws Exception {
        RSAKey rsakey = new RSAKey();
        // The card generates into an RSAKey, and the software path must then sign, verify, seal
        // and open with it.
        cry.generateKey(rsakey);
        CryptionInterface soft = new SoftCryption();
        assertTrue(soft.verify("SHA1_WITH_RSA", rsakey, plain, soft.sign("SHA1_WITH_RSA", rsakey, plain, false)));
        assertArrayEquals(plain, soft.open("SDBI", rsakey, soft.envelop("SDBI", rsakey, plain, false)));
    }

    @Test
    public void refusedKeys() throws Exception {
        // An RSAKey on the card path and a MachineKey with no key number are both refused, each
        // with its own message.
        CryptionException e = assertThrows(CryptionException.class, () -> cry.sign("SHA1_WITH_RSA", new RSAKey(), plain, false));
        assertEquals("wrong alg or key type not adopt to the alg", e.getMessage());
        e = assertThrows(CryptionException.class, () -> cry.sign("SHA1_WITH_RSA", new MachineKey(), plain, false));
        assertEquals("JNI function return error", e.getMessage());
    }

    @Test
    public void testmachinePrintsVerifyokAndTheOpenedData() throws Throwable {
        // Runs only for Machine; the expected output is the line verifyok followed by the opened
        // data.
        assumeTrue(device.equals("Machine"));
        // The factory is released before testmachine.main runs and invoked again after it, so the
        // @After release still has a device to free.
        CryptionFactory.release();
        assertEquals("verifyok\nKKKK\n", TestKeys.printed(() -> testmachine.main(new String[0])));
        CryptionFactory.invoke(device);
    }
}
