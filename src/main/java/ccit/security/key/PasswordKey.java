package ccit.security.key;

import ccit.security.KeyData;

/**
 * Key derived from a password.
 */
public class PasswordKey implements KeyData {
}
