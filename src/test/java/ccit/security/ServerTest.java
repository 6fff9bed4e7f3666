/*
 * Starts the SignServer program from stubs/signserver as a child process, waits for its banner,
 * and then switches CryptionFactory to its "Server" implementation for every test. The tests check
 * that signatures from the server and from SoftCryption verify on both sides and that refused
 * requests raise CryptionException with fixed error codes. The class-level setup and teardown
 * bracket all tests, so each test shares one running server process.
 */
package ccit.security;

import static org.junit.Assert.*;

import ccit.security.key.MachineKey;
import ccit.security.key.RSAKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing on the server through CryptionFactory.invoke("Server"), against the stand-in of
 * stubs/signserver, started here as the README starts it.
 */
public class ServerTest {
    /**
     * One child process is shared by all tests; stopServer destroys it.
     */
    private static Process server;
    private static byte[] plain = "server data".getBytes();

    @BeforeClass
    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The JDK launcher runs the single source file directly, and stderr is merged into stdout
        // so that one reader sees all of its output.
        server = new ProcessBuilder(java, "stubs/signserver/SignServer.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server prints its first line, which it does only after its
        // socket is bound, so invoke never runs before the server can accept.
        String line = out.readLine();
        assertTrue(line, line != null && line.startsWith("SignServer listening"));
        CryptionFactory.invoke("Server");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The factory is released before the process is killed.
        CryptionFactory.release();
        server.destroy();
    }

    @Test
    public void serverSignatureVerifiesOnSoftwareAndServer() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        CryptionInterface soft = new SoftCryption();
        RSAKey key = TestKeys.newKey();
        byte[] signed = cry.sign("SHA1_WITH_RSA", key, plain, true);
        assertTrue(soft.verify("SHA1_WITH_RSA", key, plain, signed));
        assertTrue(cry.verify("SHA1_WITH_RSA", key, plain, signed));
        // A single changed character in the plain data must make verification fail.
        assertFalse(cry.verify("SHA1_WITH_RSA", key, "server datA".getBytes(), signed));
        assertTrue(cry.verify("MD5_WITH_RSA", key, plain, soft.sign("MD5_WITH_RSA", key, plain, false)));

        // a 2048-bit key gives a 256-byte signature
        key.setKeySizeInBits(2048);
        // Setting the size alone is not enough: a new pair must be generated at 2048 bits, and its
        // 256-byte modulus gives a 256-byte raw signature because base64 is false here.
        soft.generateKey(key);
        signed = cry.sign("SHA1_WITH_RSA", key, plain, false);
        assertEquals(256, signed.length);
        assertTrue(soft.verify("SHA1_WITH_RSA", key, plain, signed));
    }

    @Test
    public void refusedAlgorithmAndKey() throws Exception {
        CryptionInterface cry = CryptionFactory.getInstance();
        // The factory's server implementation refuses this algorithm with code 4, and a MachineKey
        // with code 2006.
        CryptionException e = assertThrows(CryptionException.class, () -> cry.sign("SHA256_WITH_RSA", TestKeys.newKey(), plain, false));
        assertEquals(4, e.getErrorCode());
        e = assertThrows(CryptionException.class, () -> cry.verify("SHA1_WITH_RSA", new MachineKey(), plain, plain));
        assertEquals(2006, e.getErrorCode());
    }
}
