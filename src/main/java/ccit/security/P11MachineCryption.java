/*
 * Wraps a native library, loaded when the class initialises, to run RSA encryption, decryption,
 * signing, verification and envelope operations with keys named by a key number held in MachineKey
 * objects, and to generate RSA key pairs into an RSAKey. Each public method checks the key type,
 * maps the algorithm name to an integer code and calls one native procedure. When that call
 * returns RTN_OK, the method reads the result the native side stored for this thread through a
 * static Set* callback. The large-file sign and verify methods hash the file in Java with Bouncy
 * Castle digests and send only the digest through the native encrypt or decrypt path.
 */
package ccit.security;

import ccit.security.key.MachineKey;
import ccit.security.key.RSAKey;

import java.io.File;
import java.io.FileInputStream;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;

/**
 * Results come back only through per-thread slots, so a caller must read a result on the same
 * thread that made the native call, before the next call of the same kind replaces it.
 */
public class P11MachineCryption extends CryptionInterface implements
        ConstDefinitions {

    static {
        // Loads the native library by its base name, which the platform maps to a file name; if
        // the library cannot be found, loading this class fails.
        System.loadLibrary("P11MachineCryption");
    }

    /**
     * 对输入的数据进行加密
     * @param encalgorithm -加密算法
     * @param key          -密钥
     * @param plain        -明文
     * @return 密文
     */
    public byte[] encrypt(String encalgorithm, KeyData key, byte[] plain) throws Exception {
        // Only MachineKey objects carry the key number the native side uses, so any other KeyData
        // is rejected before the algorithm name is examined.
        if (!(key instanceof MachineKey)) //如果不是通过芯片密钥加密密钥生成的密钥对象使用
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int alg = 0;
        // The name picks the native algorithm code: the public-key name gives 17 and the
        // private-key name gives 18. Names are compared exactly and case-sensitively, and a null
        // name throws NullPointerException.
        if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY")) {
            alg = 17;
        } else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY")) {
            alg = 18;
        } else
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int keynum = ((MachineKey) key).getKeyNumber();
        // By the time the native call returns, it has filled crydata for this thread through
        // Setcrydata, so the returned array is that per-thread copy; any other return code becomes
        // CryptionException 2006.
        if (CryptionProc(alg, keynum, ENCRY, plain) == RTN_OK)
            return crydata.get();
        else
            throw new CryptionException(2006, "JNI function return error");
    }

    /**
     * 解密函数
     * @param encalgorithm - 加密算法，而不是签名算法
     * @param key          - 密钥对
     * @param enc          - 密文
     * @return 明文
     */
    public byte[] decrypt(String encalgorithm, KeyData key, byte[] enc) throws Exception {
        // Mirrors encrypt with the same name-to-code mapping, but passes DENCRY and reads the
        // result from decrydata, which Setdecrydata fills.
        if (!(key instanceof MachineKey)) //如果不是通过芯片密钥加密密钥生成的密钥对象使用
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int alg = 0;
        //********参数检测
        if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY"))
            alg = 17;
        else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY"))
            alg = 18;
        else
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int keynum = ((MachineKey) key).getKeyNumber();
        if (CryptionProc(alg, keynum, DENCRY, enc) == RTN_OK)
            return decrydata.get();
        else
            throw new CryptionException(2006, "JNI function return error");
    }

    /**
     * 对输入的数据进行签名
     * @param signalgorithm -签名算法信息字
     * @param key           -私钥
     * @param plain         -待签名数据
     * @param pem           -是否需要pem编码
     * @return 签名数据
     */

    public byte[] sign(String signalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
        // The key type is checked first; then SHA1_WITH_RSA maps to code 259 and MD5_WITH_RSA to
        // 258, the same codes verify uses.
        int alg;

        //如果不是通过芯片密钥加密密钥生成的密钥对象使用
        if (!(key instanceof MachineKey))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");

        //********算法判断
        if (signalgorithm.equals("SHA1_WITH_RSA"))
            alg = 259;

        else if (signalgorithm.equals("MD5_WITH_RSA"))
            alg = 258;
        else
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int keynum = ((MachineKey) key).getKeyNumber();
        // The native signature arrives in signeddata; with pem set it is returned as plain Base64
        // bytes without PEM header lines, otherwise as raw bytes.
        if (SignProc(alg, keynum, plain) == RTN_OK) {
            if (pem)
                return Base64.encode(signeddata.get());
            else
                return signeddata.get();
        } else
            throw new CryptionException(2006, "JNI function return error");
    }

    /**
     * 验证输入数据的签名
     * @param signalgorithm -签名算法信息字
     * @param key          -密钥
     * @param plain        -待验签数据
     * @param signature    -签名数据
     * @return 成功返回true
     */
    public boolean verify(String signalgorithm, KeyData key, byte[] plain, byte[] signature) throws Exception {
        int alg;
        // When checkPEM returns non-null, its result is Base64-decoded and replaces the signature;
        // otherwise the signature bytes pass through unchanged.
        byte[] signaturepem = MiscTools.checkPEM(signature);

        if (signaturepem != null)
            signature = Base64.decode(signaturepem);
        //如果不是通过芯片密钥加密密钥生成的密钥对象使用
        if (!(key instanceof MachineKey))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        if (signalgorithm.equals("SHA1_WITH_RSA"))
            alg = 259;
        else if (signalgorithm.equals("MD5_WITH_RSA"))
            alg = 258;
        else
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int keynum = ((MachineKey) key).getKeyNumber();
        // Any return other than RTN_OK yields false rather than an exception, whatever the native
        // cause; only a wrong key type or algorithm name throws.
        if ((VerifyProc(alg, keynum, plain, signature) == RTN_OK))
            return true;
        else
            return false;
    }

    /**
     * 制作数字信封
     * @param envelopalgorithm -数字信封算法信息字
     * @param key              -密钥
     * @param plain            -明文
     * @param pem              -是否需要pem编码
     * @return 数字信封数据
     */
    public byte[] envelop(String envelopalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
        //如果不是通过芯片密钥加密密钥生成的密钥对象使用
        if (!(key instanceof MachineKey))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int keynum = ((MachineKey) key).getKeyNumber();
        // The envelope algorithm name is never examined: code 513 is passed every time, with mode
        // 0 here for making an envelope and mode 1 in open for opening one.
        if (EnvelopProc(513, keynum, 0, plain) == RTN_OK) {
            if (pem)
                return Base64.encode(envelopdata.get());
            else
                return envelopdata.get();
        } else
            throw new CryptionException(2006, "JNI function return error");
    }

    /**
     * 打开数字信封
     * @param envelopalgorithm -数字信封算法信息字
     * @param key              -密钥
     * @param encdata          -数字信封数据
     * @return 明文
     */
    public byte[] open(String envelopalgorithm, KeyData key, byte[] encdata) throws Exception {
        // PEM-wrapped envelope data is unwrapped the same way verify unwraps signatures, and this
        // happens before the key type check.
        byte[] signaturepem = MiscTools.checkPEM(encdata);

        if (signaturepem != null)
            encdata = Base64.decode(signaturepem);
        //如果不是通过芯片密钥加密密钥生成的密钥对象使用
        if (!(key instanceof MachineKey))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        int keynum = ((MachineKey) key).getKeyNumber();
        // The plaintext comes back through Setopendata into opendata for this thread.
        if (EnvelopProc(513, keynum, 1, encdata) == RTN_OK)
            return opendata.get();
        else
            throw new CryptionException(2006, "JNI function return error");
    }

    /**
     * 对大文件进行加密
     * @param algorithm - 加密算法信息字
     * @param inFile    - 输入文件名
     * @param outFile   - 输出文件名
     * @param key       - 数字信封密钥
     */
    public void BigFileEncrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        throw new UnsupportedOperationException("Method BigFileEncrypt() not yet implemented.");
    }

    /**
     * 对大文件进行签名
     * @param algorithm - 签名算法信息字
     * @param filename  - 签名文件名
     * @param key       - 签名密钥
     * @param pem       - 是否需要pem编码
     * @return 签名数据，出错时返回null
     */
    public byte[] BigFileSign(String algorithm, String filename, KeyData key, boolean pem) throws Exception {
        // The stream is declared outside the try so the finally block can close it on every path;
        // it is also closed right after hashing, and closing a FileInputStream a second time has
        // no effect.
        FileInputStream insignfile = null;
        try {
            int keynum;
            //如果不是通过芯片密钥加密密钥生成的密钥对象使用
            if (!(key instanceof MachineKey))
                throw new CryptionException(4, "wrong sign algorithm or key type not match");
            keynum = ((MachineKey) key).getKeyNumber();
            int i;
            // The file is hashed in 4096-byte chunks so it never has to be held in memory whole.
            byte[] readdata = new byte[4096];
            File signfile = new File(filename);
            insignfile = new FileInputStream(signfile);
            long filelen = signfile.length();//读取文件的长度
            int readlen = 0;
            if (algorithm.equals("MD5_WITH_RSA")) {
                byte[] hashed = new byte[16];
                MD5Digest sign = new MD5Digest();
                sign.reset();
                // The loop runs once per started 4096-byte block and the last pass asks only for
                // the remainder; for a 10000-byte file, passes 0 and 1 ask for 4096 bytes each and
                // pass 2 asks for 10000 - 8192 = 1808.
                for (i = 0; i * 4096 < filelen; i++) {
                    if ((filelen - (i * 4096)) < 4096)
                        readlen = insignfile.read(readdata, 0, (int) (filelen - (i * 4096)));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    // Only the bytes the read actually returned are copied and fed to the digest.
                    byte[] hashdata = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }
                insignfile.close();
                // doFinal writes the 16-byte MD5 value into hashed.
                sign.doFinal(hashed, 0);
                // The raw digest goes through the native encryption path with code 18 and mode
                // ENCRY, the route encrypt takes for the private-key name, and the result is read
                // from crydata.
                if (CryptionProc(
                        18,
                        keynum,
                        ENCRY,
                        hashed) == RTN_OK) {
                    if (pem)
                        return Base64.encode(crydata.get());
                    else
                        return crydata.get();
                } else throw new CryptionException(2006, "JNI function return error");
            } else if (algorithm.equals("SHA1_WITH_RSA")) {
                // Same chunked hashing as the MD5 branch, but producing a 20-byte SHA-1 digest.
                byte[] hashed = new byte[20];
                SHA1Digest sign = new SHA1Digest();
                sign.reset();
                for (i = 0; i * 4096 < filelen; i++) {
                    if ((filelen - (i * 4096)) < 4096)
                        readlen = insignfile.read(readdata, 0, (int) (filelen - (i * 4096)));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte[] hashdata = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }
                insignfile.close();
                sign.doFinal(hashed, 0);
                if (CryptionProc(
                        18,
                        keynum,
                        ENCRY,
                        hashed) == RTN_OK
                )
                    if (pem)
                        return Base64.encode(crydata.get());
                    else
                        return crydata.get();
                else
                    throw new CryptionException(2006, "JNI function return error");
            } else throw new CryptionException(4, "wrong sign algorithm or key type not match");
        } catch (Exception e) {
            // Every failure is printed and turned into a null return, whether it is a wrong key
            // type or algorithm name, an I/O error or a native error, so callers test for null
            // instead of catching.
            e.printStackTrace();
            return null;
        } finally {
            if (insignfile != null)
                insignfile.close();
        }
    }

    /**
     * 验证大文件的签名
     * @param algorithm  - 签名算法信息字
     * @param filename   - 签名文件名
     * @param key        - 签名密钥
     * @param signeddata - 签名数据
     * @return 验证成功 return true
     */
    public boolean BigFileVerify(String algorithm, String filename, KeyData key, byte[] signeddata) throws Exception {
        // Verification recomputes the file digest in Java, recovers the signed value through the
        // native decryption path with code 17 and mode DENCRY, and compares the two byte by byte.
        FileInputStream insignfile = null;
        try {
            int keynum;
            // A PEM-wrapped signature is unwrapped exactly as in verify before the key check.
            byte[] signaturepem = MiscTools.checkPEM(signeddata);

            if (signaturepem != null)
                signeddata = Base64.decode(signaturepem);
            //如果不是通过芯片密钥加密密钥生成的密钥对象使用
            if (!(key instanceof MachineKey))
                throw new CryptionException(4, "wrong sign algorithm or key type not match");
            keynum = ((MachineKey) key).getKeyNumber();

            byte[] readdata = new byte[4096];
            File signfile = new File(filename);
            insignfile = new FileInputStream(signfile);
            int i;
            long filelen = signfile.length();//读取文件的长度
            int readlen;
            if (algorithm.equals("MD5_WITH_RSA")) {
                readlen = 0;
                byte[] hashed = new byte[16];
                MD5Digest sign = new MD5Digest();
                sign.reset();
                for (i = 0; i * 4096 < filelen; i++) {
                    if ((filelen - (i * 4096)) < 4096)
                        readlen = insignfile.read(readdata, 0, (int) (filelen - (i * 4096)));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte[] hashdata = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }
                insignfile.close();
                sign.doFinal(hashed, 0);
                // The recovered bytes in decrydata must be exactly as long as the digest; a
                // 16-byte MD5 value is matched only by 16 decrypted bytes.
                if (CryptionProc(
                        17,
                        keynum,
                        DENCRY,
                        signeddata) == RTN_OK
                ) {
                    //比较解密得到的数据和哈希值
                    if (decrydata.get().length != hashed.length)
                        return false;
                    else {
                        // The loop stops at the first differing byte, so i reaches hashed.length
                        // only when all bytes match; i is reused from the hashing loop but is
                        // reset to 0 here.
                        for (i = 0; i < hashed.length; i++) {
                            if (decrydata.get()[i] != hashed[i])
                                break;
                        }
                        if (i != hashed.length)
                            return false;
                        else
                            return true;
                    }
                } else throw new CryptionException(2006, "JNI function return error");
            } else if (algorithm.equals("SHA1_WITH_RSA")) {
                readlen = 0;
                // The SHA-1 branch repeats the MD5 steps with a 20-byte digest, so the decrypted
                // value must also be 20 bytes long.
                byte[] hashed = new byte[20];
                SHA1Digest sign = new SHA1Digest();
                sign.reset();
                for (i = 0; i * 4096 < filelen; i++) {
                    if ((filelen - (i * 4096)) < 4096)
                        readlen = insignfile.read(readdata, 0, (int) (filelen - (i * 4096)));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte[] hashdata = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }
                insignfile.close();
                sign.doFinal(hashed, 0);
                if (CryptionProc(
                        17,
                        keynum,
                        DENCRY,
                        signeddata) == RTN_OK
                ) {
                    //比较解密得到的数据和哈希值
                    if (decrydata.get().length != hashed.length)
                        return false;
                    else {
                        for (i = 0; i < hashed.length; i++) {
                            if (decrydata.get()[i] != hashed[i])
                                break;
                        }
                        if (i != hashed.length) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    throw new CryptionException(2006, "JNI function return error");
                }
            } else throw new CryptionException(4, "wrong sign algorithm or key type not match");
        } catch (Exception e) {
            // Every error becomes false here, including a native failure, so a caller cannot tell
            // an invalid signature from an error.
            e.printStackTrace();
            return false;
        } finally {
            if (insignfile != null)
                insignfile.close();
        }

    }

    /**
     * 对大文件的解密
     * @param algorithm - 加密密钥算法信息字
     * @param inFile    - 输入文件名
     * @param outFile   - 输出文件名
     * @param key       - 数字信封密钥
     */
    public void BigFileDecrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        throw new UnsupportedOperationException("Method BigFileDecrypt() not yet implemented.");
    }

    /**
     * 生成公私钥对
     * @param key -密钥对
     */
    public void generateKey(KeyData key) throws Exception {
        // Only RSAKey targets are accepted; CreatePariKey stores both halves through Setpublickey
        // and Setprivatekey, and they are then copied into the key, with null as the private key's
        // second argument.
        if (!(key instanceof RSAKey))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        if (CreatePariKey() == RTN_OK) {
            ((RSAKey) key).setPublickey(publickey.get());
            ((RSAKey) key).setPrivatekey(privatekey.get(), null);
        } else
            throw new CryptionException(2006, "JNI function return error");
    }

    /**
     * Native entry points; each status is compared with RTN_OK, and each output is delivered
     * through the matching static Set* callback rather than as a return value.
     */
    private native int CryptionProc(int alg, int keynum, int mode, byte[] data);

    private native int SignProc(int alg, int keynum, byte[] data);

    private native int VerifyProc(int alg, int keynum, byte[] data, byte[] signature);

    private native int EnvelopProc(int alg, int keynum, int mode, byte[] data);

    protected static native int initEnvironment();

    /**
     * init the environment.
     * @throws Exception
     */
    protected static void init() throws Exception {
        // Any nonzero status from the native environment setup becomes CryptionException 2007.
        if (initEnvironment() != 0)
            throw new CryptionException(2007, "init or release return error");
    }

    protected static native int releaseEnvironment();

    /**
     * release the environment.
     * @throws Exception
     */
    protected static void release() throws Exception {
        // Release reports failure the same way init does, with code 2007.
        if (releaseEnvironment() != 0)
            throw new CryptionException(2007, "init or release return error");
    }

    // The following setters are called from the native library to hand back results.
    private static void Setcrydata(byte[] results) {
        // Each setter stores a fresh copy of the native array in the calling thread's slot,
        // replacing that thread's previous result of the same kind.
        crydata.set(new byte[results.length]);
        System.arraycopy(results, 0, crydata.get(), 0, results.length);
    }

    private static void Setdecrydata(byte[] results) {
        decrydata.set(new byte[results.length]);
        System.arraycopy(results, 0, decrydata.get(), 0, results.length);
    }

    private static void Setsigneddata(byte[] results) {

        signeddata.set(new byte[results.length]);
        System.arraycopy(results, 0, signeddata.get(), 0, results.length);
    }

    private static void Setenvelopdata(byte[] results) {

        envelopdata.set(new byte[results.length]);
        System.arraycopy(results, 0, envelopdata.get(), 0, results.length);
    }

    private static void Setopendata(byte[] results) {

        opendata.set(new byte[results.length]);
        System.arraycopy(results, 0, opendata.get(), 0, results.length);
    }

    private static void Setpublickey(byte[] results) {
        // The two key setters follow the same copy-into-slot pattern; generateKey reads both slots
        // right after CreatePariKey succeeds.
        publickey.set(new byte[results.length]);
        System.arraycopy(results, 0, publickey.get(), 0, results.length);
    }

    private static void Setprivatekey(byte[] results) {
        privatekey.set(new byte[results.length]);
        System.arraycopy(results, 0, privatekey.get(), 0, results.length);
    }

    private native int CreatePariKey();

    public void BigFileEnvelop(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        throw new UnsupportedOperationException("Method BigFileEnvelop() not yet implemented.");
    }

    public void BigFileOpen(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        throw new UnsupportedOperationException("Method BigFileOpen() not yet implemented.");
    }

    /**
     * Status and mode values are held as instance fields: native results are compared with RTN_OK
     * (0), and ENCRY (1) and DENCRY (0) select the mode passed to CryptionProc.
     */
    int RTN_OK = 0;
    int RTN_ERR = 1;
    int ENCRY = 1;
    int DENCRY = 0;
    // results the native library hands back through the Set* methods, kept for the calling thread
    private static ThreadLocal<byte[]> crydata = new ThreadLocal<byte[]>(), decrydata = new ThreadLocal<byte[]>(),
            signeddata = new ThreadLocal<byte[]>(), envelopdata = new ThreadLocal<byte[]>(), opendata = new ThreadLocal<byte[]>();
    /**
     * Key-pair halves written by the native key generator and read by generateKey on the same
     * thread.
     */
    private static ThreadLocal<byte[]> publickey = new ThreadLocal<byte[]>();
    private static ThreadLocal<byte[]> privatekey = new ThreadLocal<byte[]>();
    Base64 base = new Base64();

}
