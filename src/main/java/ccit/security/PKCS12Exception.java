package ccit.security;

/**
 * Error of PKCS12: 1201 empty cert or key, 1202 key not pkcs1, 1203 encrypt error, 1204 encode error.
 */
public class PKCS12Exception extends CryptionException {
    public PKCS12Exception(int errorcode, String message) {
        super(errorcode, message);
    }
}
