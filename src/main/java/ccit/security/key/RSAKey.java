/*
 * Holds RSA key material as byte arrays along with its size and public exponent. Passing a
 * password to the private-key setter stores the Encrypt.decrypt result instead of the raw bytes.
 * The certificate setter accepts PEM or raw bytes. If no public key has been set yet, it also
 * fills in the public key from the certificate's subject public key info. Calling setPublickey
 * before setCert therefore keeps the given key.
 */
package ccit.security.key;

import ccit.security.Encrypt;
import ccit.security.KeyData;
import ccit.security.MiscTools;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

public class RSAKey implements KeyData {
    private int keySizeInBits;
    private int publicExponent;

    private byte[] publickey;
    private byte[] privatekey;
    private byte[] cert;

    public RSAKey() {

    }

    public int getKeySizeInBits() {
        return keySizeInBits;
    }

    public void setKeySizeInBits(int keySizeInBits) {
        this.keySizeInBits = keySizeInBits;
    }

    public byte[] getPublickey() {
        return publickey;
    }

    public void setPublickey(byte[] publickey) {
        this.publickey = publickey;
    }

    public byte[] getPrivatekey() {
        return privatekey;
    }

    /**
     * A null pwd stores the bytes exactly as passed; any other value stores what Encrypt.decrypt
     * returns for them.
     */
    public void setPrivatekey(byte[] privatekey, String pwd) {
        if (pwd == null) {
            this.privatekey = privatekey;
        } else {
            Encrypt enc = new Encrypt();
            this.privatekey = enc.decrypt(pwd, privatekey);
        }

    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        // A non-null result from checkPEM is treated as Base64 text and decoded, so cert always
        // holds the decoded bytes in that case.
        byte[] signaturepem = MiscTools.checkPEM(cert);
        if (signaturepem != null) {
            cert = Base64.decode(signaturepem);
        }
        this.cert = cert;

        // derive the public key from the certificate when none is set yet
        if (publickey == null) {
            try {
                ByteArrayInputStream bIn = new ByteArrayInputStream(
                        cert);
                ASN1InputStream ais = new ASN1InputStream(bIn);
                DERObject dobj = ais.readObject();
                // The cast assumes the top-level object is a sequence; any other type throws, and
                // the catch below handles it.
                ASN1Sequence ass = (ASN1Sequence) dobj;
                ais.close();
                bIn.close();
                bIn = null;
                X509CertificateStructure certstruc = new X509CertificateStructure(
                        ass);
                DERObject certobj = certstruc.getSubjectPublicKeyInfo()
                        .getPublicKey();
                // Re-encodes the parsed key object as bit-string data, so publickey ends up
                // holding that object's DER encoding.
                DERBitString certder = new DERBitString(certobj);
                setPublickey(certder.getBytes());

            } catch (Exception e) {
                // On any parse failure the certificate stays stored but publickey remains null.
                e.printStackTrace();
            }
        }
    }

    public int getPublicExponent() {
        return publicExponent;
    }

    public void setPublicExponent(int publicExponent) {
        this.publicExponent = publicExponent;
    }
}
