/*
 * Holds a numeric key identifier that stays at -1 until setKeyNumber assigns one.
 */
package ccit.security.key;

import ccit.security.KeyData;

public class MachineKey implements KeyData {
    private int keyNumber = -1;

    public int getKeyNumber() {
        return keyNumber;
    }

    public void setKeyNumber(int keyNumber) {
        this.keyNumber = keyNumber;
    }
}
