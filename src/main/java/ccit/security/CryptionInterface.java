package ccit.security;

/**
 * The cryption operations of one device: software (SoftCryption, RSAKey), the crypto card
 * (MachineCryption, P11MachineCryption, MachineKey) or the signing server (ServerCryption).
 * CryptionFactory hands out the instance in use.
 */
public abstract class CryptionInterface {

    /**
     * Encrypt with ATTRIB_RSA_PUBLIC_KEY or ATTRIB_RSA_PRIVATE_KEY
     */
    public abstract byte[] encrypt(String encalgorithm, KeyData key, byte[] plain) throws Exception;

    /**
     * Decrypt with ATTRIB_RSA_PUBLIC_KEY or ATTRIB_RSA_PRIVATE_KEY
     */
    public abstract byte[] decrypt(String encalgorithm, KeyData key, byte[] enc) throws Exception;

    /**
     * Sign with MD5_WITH_RSA or SHA1_WITH_RSA; pem gives Base64
     */
    public abstract byte[] sign(String signalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception;

    /**
     * Verify a raw or Base64 signature
     */
    public abstract boolean verify(String signalgorithm, KeyData key, byte[] plain, byte[] signature) throws Exception;

    /**
     * Seal a digital envelope; pem gives Base64
     */
    public abstract byte[] envelop(String envelopalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception;

    /**
     * Open a raw or Base64 digital envelope
     */
    public abstract byte[] open(String envelopalgorithm, KeyData key, byte[] encdata) throws Exception;

    public abstract void BigFileEnvelop(String algorithm, String inFile, String outFile, KeyData key) throws Exception;

    public abstract void BigFileOpen(String algorithm, String inFile, String outFile, KeyData key) throws Exception;

    public abstract void BigFileEncrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception;

    /**
     * Sign a file's content; null on failure
     */
    public abstract byte[] BigFileSign(String algorithm, String filename, KeyData key, boolean pem) throws Exception;

    /**
     * Verify the signature of a file's content; false on failure
     */
    public abstract boolean BigFileVerify(String algorithm, String filename, KeyData key, byte[] signeddata) throws Exception;

    public abstract void BigFileDecrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception;

    /**
     * Generate an RSA key pair into an RSAKey
     */
    public abstract void generateKey(KeyData key) throws Exception;
}
