package ccit.security;

/**
 * Error of PKCS10: 1001 not a pkcs10 structure, 1002 signature not valid, 1003 not initialized.
 */
public class PKCS10Exception extends CryptionException {
    public PKCS10Exception(int errorcode) {
        super(errorcode, null);
    }

    public PKCS10Exception(int errorcode, String message) {
        super(errorcode, message);
    }
}
