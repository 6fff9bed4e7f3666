/*
 * Parses a PKCS#10 certification request from DER or PEM bytes, checks its self-signature, and
 * exposes the subject public key bits and the subject DN items. The constructor does all the work:
 * it decodes the ASN.1 structure, records each subject attribute's OID with a short name from a
 * fixed table when one matches, and keeps the values in the same order. It then verifies the
 * signature with MD5 or SHA-1 RSA. Later lookups go through the parallel names, oids and values
 * lists by index.
 */
package ccit.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.JDKDigestSignature;
import org.bouncycastle.util.encoders.Base64;

public class PKCS10 implements ConstDefinitions {
    private static Base64 base64 = new Base64();
    private CertificationRequest request = null;
    private CertificationRequestInfo requestinfo = null;
    private byte[] publickey = null;
    private Vector names = new Vector();
    private Vector oids = new Vector();
    private Vector values = new Vector();

    /**
     * An ASN.1 read error gives PKCS10Exception 1001; any failure during signature checking,
     * including an unsupported algorithm, surfaces as 1002.
     */
    public PKCS10(byte[] p10) throws PKCS10Exception {
        byte[] p10der = p10;
        byte[] p10pem = MiscTools.checkPEM(p10);
        if (p10pem != null) {
            p10der = base64.decode(p10pem);
        }

        ByteArrayInputStream bIn = new ByteArrayInputStream(p10der);

        ASN1InputStream asn1in = new ASN1InputStream(bIn);
        DERObject inobj = null;
        try {
            inobj = asn1in.readObject();
        } catch (IOException e) {
            throw new PKCS10Exception(1001, "the given data is not a valid pkcs10 structure");
        }
        ASN1Sequence seq = (ASN1Sequence) inobj;
        request = new CertificationRequest(seq);
        requestinfo = request.getCertificationRequestInfo();

        SubjectPublicKeyInfo key = requestinfo.getSubjectPublicKeyInfo();
        publickey = key.getPublicKeyData().getBytes();

        X509Name name = requestinfo.getSubject();
        Vector deroids = name.getOIDs();

        for (int i = 0; i < deroids.size(); i++) {
            DERObjectIdentifier deroid = (DERObjectIdentifier) deroids.get(i);
            String nameoroid = deroid.getId();
            oids.add(nameoroid);
            for (int j = 0; j < standardoids.size(); j++) {
                if (nameoroid.equals(standardoids.get(j))) {
                    nameoroid = (String) standardnames.get(j);
                    break;
                }
            }
            names.add(nameoroid);
        }

        values = name.getValues();

        // The signature is checked over the DER re-encoding of the request info, using the public
        // key carried inside the request itself.
        RSAPublicKey pk = PrivateKeyFromDER.getPublicKeyFormSPK(key);

        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream derOut = new DEROutputStream(bOut);
            derOut.writeObject(requestinfo);
            byte[] plain = bOut.toByteArray();
            if (request.getSignatureAlgorithm().getObjectId().getId().equals(PKCSObjectIdentifiers.md5WithRSAEncryption.getId())) {
                JDKDigestSignature.MD5WithRSAEncryption jd = new JDKDigestSignature.MD5WithRSAEncryption();
                jd.initVerify(pk);
                jd.update(plain);
                if (!jd.verify(request.getSignature().getBytes()))
                    throw new PKCS10Exception(1002);
            } else if (request.getSignatureAlgorithm().getObjectId().getId().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
                JDKDigestSignature.SHA1WithRSAEncryption jd = new JDKDigestSignature.SHA1WithRSAEncryption();
                jd.initVerify(pk);
                jd.update(plain);
                if (!jd.verify(request.getSignature().getBytes()))
                    throw new PKCS10Exception(1002);
            } else {
                throw new PKCS10Exception(1002);
            }
        } catch (Exception e) {
            throw new PKCS10Exception(1002, "the signature in pkcs10 structure is not valid");
        }
    }

    public Vector getDNNames() {
        return names;
    }

    /**
     * Short names are matched ignoring case first, then dotted OIDs exactly; with repeated
     * attributes the first occurrence wins, and null means no match.
     */
    public String getDNItem(String nameoroid) {
        for (int i = 0; i < names.size(); i++) {
            if (((String) names.get(i)).equalsIgnoreCase(nameoroid)) {
                return (String) values.get(i);
            }
        }
        for (int i = 0; i < oids.size(); i++) {
            if (((String) oids.get(i)).equals(nameoroid)) {
                return (String) values.get(i);
            }
        }
        return null;
    }

    public byte[] getPublicKey() throws PKCS10Exception {
        // publickey holds only the bit-string contents of the subject public key, not the full
        // SubjectPublicKeyInfo.
        if (publickey == null || publickey.length == 0) {
            throw new PKCS10Exception(1003, "the pkcs10 structure is not initialized");
        }
        return publickey;
    }

    public static void main(String[] args) {
        byte[] p10 = MiscTools.readfile("F:\\sampleuser\\基础组工作\\培训教程\\演示数据\\p10\\test.p10_");
        try {
            PKCS10 test = new PKCS10(p10);
            test.getPublicKey();
            Vector names = test.getDNNames();
            System.out.print(names);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A lookup table from dotted OID to short name, filled once by the static block below; index j
     * in one list corresponds to index j in the other.
     */
    private static Vector standardoids = new Vector();
    private static Vector standardnames = new Vector();

    static {
        standardoids.add("2.5.4.3");
        standardnames.add("CN");

        standardoids.add("2.5.4.6");
        standardnames.add("C");

        standardoids.add("2.5.4.7");
        standardnames.add("L");

        standardoids.add("2.5.4.8");
        standardnames.add("ST");

        standardoids.add("2.5.4.10");
        standardnames.add("O");

        standardoids.add("2.5.4.11");
        standardnames.add("OU");

        standardoids.add("2.5.4.12");
        standardnames.add("T");

        standardoids.add("1.2.840.113549.1.9.1");
        standardnames.add("E");
    }
}
