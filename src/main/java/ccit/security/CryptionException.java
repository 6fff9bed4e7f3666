package ccit.security;

/**
 * Error of a cryption call, with its error code.
 */
public class CryptionException extends Exception {
    private int errorcode;

    public CryptionException(int errorcode, String message) {
        super(message);
        this.errorcode = errorcode;
    }

    public int getErrorCode() {
        return errorcode;
    }
}
