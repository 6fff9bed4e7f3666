package ccit.security;

/**
 * Hands out the CryptionInterface of a device: invoke("Machine") the crypto card through
 * MachineCryption, invoke("P11Machine") through P11MachineCryption, invoke("Server") the signing
 * server named by server.properties in the working directory, any other name the software
 * SoftCryption. getInstance() before any invoke gives the software one.
 */
public class CryptionFactory {
    private static CryptionInterface instance = null;

    /**
     * Set up the device; a card is initialised here and freed by release()
     *
     * @param device is Machine, P11Machine, Server or any other name for software
     * @throws Exception on initialization failed
     */
    public static void invoke(String device) throws Exception {
        if (device.equals("Machine")) {
            MachineCryption.init();
            instance = new MachineCryption();
        } else if (device.equals("P11Machine")) {
            P11MachineCryption.init();
            instance = new P11MachineCryption();
        } else if (device.equals("Server")) {
            instance = new ServerCryption(new ConfigFile("server.properties"));
        } else {
            instance = new SoftCryption();
        }
    }

    public static CryptionInterface getInstance() {
        if (instance == null)
            instance = new SoftCryption();
        return instance;
    }

    /**
     * Release the card that invoke initialised; the next getInstance is software
     *
     * @throws Exception on release failed
     */
    public static void release() throws Exception {
        CryptionInterface used = instance;
        instance = null;
        if (used instanceof MachineCryption)
            MachineCryption.release();
        else if (used instanceof P11MachineCryption)
            P11MachineCryption.release();
    }
}
