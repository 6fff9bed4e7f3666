package ccit.security;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Message digests: algorithm 1 is MD5, 2 is SHA-1.
 */
public class Digest {

    public static byte[] digestWithMD5(byte[] data) {
        return digest(data, 1);
    }

    public static byte[] digestWithMD5(String data) {
        return digest(data.getBytes(), 1);
    }

    /**
     * @param data      - data to digest
     * @param algorithm - 1 MD5, 2 SHA-1
     * @return the digest, null for an unknown algorithm or no data
     */
    public static byte[] digest(byte[] data, int algorithm) {
        GeneralDigest md;
        if (algorithm == 1)
            md = new MD5Digest();
        else if (algorithm == 2)
            md = new SHA1Digest();
        else
            return null;
        if (data == null)
            return null;
        byte[] hashed = new byte[md.getDigestSize()];
        md.update(data, 0, data.length);
        md.doFinal(hashed, 0);
        return hashed;
    }
}
