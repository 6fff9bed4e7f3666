/*
 * Performs RSA encryption, signing, digital envelopes and key generation in software for an
 * RSAKey, turning its DER PKCS#1 key bytes into JCA keys through PrivateKeyFromDER on each call.
 * Signing and verifying share signer(), which picks the JCA algorithm and initialises it with the
 * private or public key, and check(), which accepts a raw or Base64 signature; the file variants
 * feed the same Signature block by block through update(). Encryption goes through cipher() and
 * envelopes through envelopProc into Encrypt.EnvelopProc. The class keeps no instance state, so
 * each call builds its own Signature or Cipher.
 */
package ccit.security;

import ccit.security.key.RSAKey;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.util.encoders.Base64;

/**
 * Encrypt&Decrypt&Sign&Verify byte array data,file use RSAKey in software. The RSAKey holds its
 * publickey as DER PKCS#1 RSAPublicKey and its privatekey as DER PKCS#1 RSAPrivateKey.
 */
public class SoftCryption extends CryptionInterface implements ConstDefinitions {
    /**
     * Modes handed to Encrypt.EnvelopProc: envelop passes SEAL with the public key bytes, and open
     * passes OPEN with the private key bytes.
     */
    private static final int SEAL = 0;
    private static final int OPEN = 1;

    /**
     * Every operation passes its key through here first, so a MachineKey or any other KeyData on
     * the software path fails with code 2006 before any key bytes are read; ServerCryption uses it
     * too.
     */
    protected RSAKey rsakey(KeyData key) throws CryptionException {
        if (!(key instanceof RSAKey))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        return (RSAKey) key;
    }

    /**
     * A Signature of the algorithm, initialised with the private key to sign or the public key to
     * verify
     */
    private Signature signer(String signalgorithm, KeyData key, boolean sign) throws Exception {
        RSAKey rsa = rsakey(key);
        Signature sig;
        // Only MD5_WITH_RSA and SHA1_WITH_RSA are accepted; any other name throws code 2006 with
        // the same message as a wrong key type.
        if (signalgorithm.equals("MD5_WITH_RSA"))
            sig = Signature.getInstance("MD5withRSA");
        else if (signalgorithm.equals("SHA1_WITH_RSA"))
            sig = Signature.getInstance("SHA1withRSA");
        else
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        // Signing parses the PKCS#1 RSAPrivateKey bytes and verifying parses the PKCS#1
        // RSAPublicKey bytes, so the RSAKey needs only the half used by the call.
        if (sign)
            sig.initSign(PrivateKeyFromDER.getRPKS(rsa.getPrivatekey()));
        else
            sig.initVerify(PrivateKeyFromDER.getPublicKey(rsa.getPublickey()));
        return sig;
    }

    /**
     * MiscTools.checkPEM detects a Base64 signature and it is decoded first, so verify and
     * BigFileVerify accept the output of sign with pem either true or false.
     */
    private boolean check(Signature sig, byte[] signature) {
        byte[] signaturepem = MiscTools.checkPEM(signature);
        if (signaturepem != null)
            signature = Base64.decode(signaturepem);
        // A malformed signature makes Signature.verify throw SignatureException; it is reported as
        // a failed check, so callers get false rather than an exception.
        try {
            return sig.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Shared by sign, envelop, BigFileSign and ServerCryption.sign: pem true returns the Base64
     * ASCII bytes, and false returns the same array unchanged.
     */
    protected byte[] encode(byte[] data, boolean pem) {
        if (pem)
            return Base64.encode(data);
        else
            return data;
    }

    /**
     * RSA with PKCS#1 v1.5 padding takes one block per doFinal, so the input is limited by the key
     * size; for a 1024-bit key that is 128 - 11 = 117 bytes, and longer data makes doFinal throw.
     */
    private Cipher cipher(String encalgorithm, KeyData key, int mode) throws Exception {
        RSAKey rsa = rsakey(key);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The algorithm name picks the key half independently of the mode, so public-key encrypt
        // pairs with private-key decrypt and private-key encrypt pairs with public-key decrypt.
        if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY"))
            cipher.init(mode, PrivateKeyFromDER.getPublicKey(rsa.getPublickey()));
        else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY"))
            cipher.init(mode, PrivateKeyFromDER.getRPKS(rsa.getPrivatekey()));
        else
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        return cipher;
    }

    /**
     * Encrypt.EnvelopProc: seal with the public key, open with the private key
     */
    private byte[] envelopProc(String envelopalgorithm, byte[] keyder, int mode, byte[] data) throws Exception {
        byte[] result = null;
        if (envelopalgorithm.equals("SDBI"))
            result = new Encrypt().EnvelopProc(keyder, mode, data);
        // Reached for any name other than SDBI, and also when Encrypt.EnvelopProc returns null.
        if (result == null)
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        return result;
    }

    private void update(Signature sig, String filename) throws Exception {
        // The file is read in 4096-byte blocks so memory use stays fixed; a 10000-byte file feeds
        // blocks of 4096, 4096 and 1808 bytes. Try-with-resources closes the stream even when read
        // or update throws.
        byte[] readdata = new byte[4096];
        try (FileInputStream insignfile = new FileInputStream(filename)) {
            int readlen;
            while ((readlen = insignfile.read(readdata)) > 0)
                sig.update(readdata, 0, readlen);
        }
    }

    public byte[] encrypt(String encalgorithm, KeyData key, byte[] plain) throws Exception {
        return cipher(encalgorithm, key, Cipher.ENCRYPT_MODE).doFinal(plain);
    }

    public byte[] decrypt(String encalgorithm, KeyData key, byte[] enc) throws Exception {
        return cipher(encalgorithm, key, Cipher.DECRYPT_MODE).doFinal(enc);
    }

    /**
     * Signs with the private key; pem true gives Base64 text, which verify accepts as well as raw
     * bytes.
     */
    public byte[] sign(String signalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
        Signature sig = signer(signalgorithm, key, true);
        sig.update(plain);
        return encode(sig.sign(), pem);
    }

    /**
     * Uses only the public key of the RSAKey; a wrong signature gives false, but an unknown
     * algorithm or wrong key type still throws.
     */
    public boolean verify(String signalgorithm, KeyData key, byte[] plain, byte[] signature) throws Exception {
        Signature sig = signer(signalgorithm, key, false);
        sig.update(plain);
        return check(sig, signature);
    }

    public byte[] envelop(String envelopalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
        return encode(envelopProc(envelopalgorithm, rsakey(key).getPublickey(), SEAL, plain), pem);
    }

    public byte[] open(String envelopalgorithm, KeyData key, byte[] encdata) throws Exception {
        // A Base64 envelope, as envelop returns with pem true, is detected and decoded before it
        // is opened with the private key bytes.
        byte[] signaturepem = MiscTools.checkPEM(encdata);
        if (signaturepem != null)
            encdata = Base64.decode(signaturepem);
        return envelopProc(envelopalgorithm, rsakey(key).getPrivatekey(), OPEN, encdata);
    }

    public void BigFileEnvelop(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        // The whole input file is held in memory, and the output is always the raw envelope, never
        // Base64; BigFileOpen reads either form, since open decodes Base64.
        Files.write(Paths.get(outFile), envelop(algorithm, key, Files.readAllBytes(Paths.get(inFile)), false));
    }

    public void BigFileOpen(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        Files.write(Paths.get(outFile), open(algorithm, key, Files.readAllBytes(Paths.get(inFile))));
    }

    public void BigFileEncrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        throw new UnsupportedOperationException("Method BigFileEncrypt() not yet implemented.");
    }

    /**
     * Sign file content, read in blocks
     *
     * @return signed byte array, null on failure
     */
    public byte[] BigFileSign(String algorithm, String filename, KeyData key, boolean pem) throws Exception {
        // Any failure, from an unknown algorithm or wrong key type to a missing file, is printed
        // and turned into null, so callers must test the result instead of catching.
        try {
            Signature sig = signer(algorithm, key, true);
            update(sig, filename);
            return encode(sig.sign(), pem);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verify the signature of file content, read in blocks
     *
     * @return false on failure
     */
    public boolean BigFileVerify(String algorithm, String filename, KeyData key, byte[] signeddata) throws Exception {
        // As in BigFileSign, every failure, including an unreadable file, is printed and becomes
        // false, which a caller cannot tell apart from a wrong signature.
        try {
            Signature sig = signer(algorithm, key, false);
            update(sig, filename);
            return check(sig, signeddata);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void BigFileDecrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
        throw new UnsupportedOperationException("Method BigFileDecrypt() not yet implemented.");
    }

    /**
     * Generate an RSA key pair of getKeySizeInBits() bits
     */
    public void generateKey(KeyData key) throws Exception {
        RSAKey rsa = rsakey(key);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The modulus length comes from the RSAKey itself, so the caller chooses it there before
        // generation.
        generator.initialize(rsa.getKeySizeInBits());
        // The JCA encodings are SubjectPublicKeyInfo and PKCS#8 PrivateKeyInfo; they are unwrapped
        // below into the PKCS#1 forms that cipher and signer parse.
        KeyPair pair = generator.generateKeyPair();
        // SubjectPublicKeyInfo holds the RSAPublicKey in its bit string
        ASN1Sequence spki = (ASN1Sequence) new ASN1InputStream(pair.getPublic().getEncoded()).readObject();
        rsa.setPublickey(DERBitString.getInstance(spki.getObjectAt(1)).getBytes());
        // PKCS#8 PrivateKeyInfo holds the RSAPrivateKey in its octet string
        ASN1Sequence pki = (ASN1Sequence) new ASN1InputStream(pair.getPrivate().getEncoded()).readObject();
        // Element 2 of PrivateKeyInfo comes after the version and the algorithm identifier.
        rsa.setPrivatekey(ASN1OctetString.getInstance(pki.getObjectAt(2)).getOctets(), null);
    }
}
