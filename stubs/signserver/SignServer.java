/*
 * Stand-in for the signing server that ccit.security.ServerProc talks to. It is not the real
 * server: it signs with the private key and verifies with the public key that each request
 * carries, with the JDK's MD5withRSA and SHA1withRSA. JDK only; start it from the repository root:
 *
 *     java stubs/signserver/SignServer.java [settings file, default server.properties]
 *
 * It listens on the host and port of the settings file. A request: int length of the rest, byte
 * operation (1 sign, 2 verify), byte algorithm (1 MD5_WITH_RSA, 2 SHA1_WITH_RSA), then int-length
 * prefixed plain and key (sign) or key, plain and signature (verify). Keys are DER PKCS#1. Sign
 * answers the int length and the signature, verify int 0 when the signature verifies, else 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

public class SignServer {
    // AlgorithmIdentifier rsaEncryption with NULL parameters
    private static final byte[] RSA_ALG = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "server.properties")) {
            props.load(in);
        }
        String host = props.getProperty("host").trim();
        int port = Integer.parseInt(props.getProperty("port").trim());
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.out.println("SignServer listening on " + host + ":" + port);
        while (true) {
            Socket soc = server.accept();
            new Thread(() -> serve(soc)).start();
        }
    }

    private static void serve(Socket soc) {
        try (soc) {
            soc.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(soc.getInputStream());
            DataOutputStream out = new DataOutputStream(soc.getOutputStream());
            in.readInt();
            int operation = in.read();
            int alg = in.read();
            Signature sig = Signature.getInstance(alg == 1 ? "MD5withRSA" : alg == 2 ? "SHA1withRSA" : "unknown");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (operation == 1) {
                byte[] plain = field(in);
                byte[] prikey = der(0x30, new byte[] {0x02, 0x01, 0x00}, RSA_ALG, der(0x04, field(in)));
                sig.initSign(factory.generatePrivate(new PKCS8EncodedKeySpec(prikey)));
                sig.update(plain);
                byte[] signed = sig.sign();
                out.writeInt(signed.length);
                out.write(signed);
            } else if (operation == 2) {
                byte[] pubkey = der(0x30, RSA_ALG, der(0x03, new byte[] {0}, field(in)));
                sig.initVerify(factory.generatePublic(new X509EncodedKeySpec(pubkey)));
                sig.update(field(in));
                boolean ok;
                try {
                    ok = sig.verify(field(in));
                } catch (SignatureException e) {
                    ok = false;
                }
                out.writeInt(ok ? 0 : 1);
            }
            out.flush();
        } catch (Exception e) {
            System.out.println("request refused: " + e);
        }
    }

    private static byte[] field(DataInputStream in) throws Exception {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    /**
     * DER of a tag whose content is the parts one after the other
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts)
            content.writeBytes(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        if (length < 128) {
            out.write(length);
        } else {
            int bytes = length < 256 ? 1 : length < 65536 ? 2 : 3;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--)
                out.write(length >> (8 * i));
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }
}
