package ccit.security;

/**
 * Key material handed to a CryptionInterface: key.RSAKey for the software path, key.MachineKey for
 * a key held on the crypto card.
 */
public interface KeyData {
}
