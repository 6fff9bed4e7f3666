package ccit.security;

/**
 * Marker interface of the cryption and PKCS classes.
 */
public interface ConstDefinitions {
}
