package ccit.security;

import org.bouncycastle.util.encoders.Base64;

/**
 * Sign and verify on the signing server through ServerProc, with the RSAKey's privatekey (sign) or
 * publickey (verify) sent along; all else is done in software as SoftCryption does.
 */
public class ServerCryption extends SoftCryption {
    private ConfigFile confile;

    /**
     * @param confile is the host and port of the signing server
     */
    public ServerCryption(ConfigFile confile) {
        this.confile = confile;
    }

    public byte[] sign(String signalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
        byte[] prikey = rsakey(key).getPrivatekey();
        // a ServerProc serves one call and closes its socket
        return encode(new ServerProc(confile).ServerSign(signalgorithm, plain, prikey), pem);
    }

    public boolean verify(String signalgorithm, KeyData key, byte[] plain, byte[] signature) throws Exception {
        byte[] signaturepem = MiscTools.checkPEM(signature);
        if (signaturepem != null)
            signature = Base64.decode(signaturepem);
        byte[] pubkey = rsakey(key).getPublickey();
        return new ServerProc(confile).ServerVerify(signalgorithm, pubkey, plain, signature);
    }
}
