/*
 * Builds and checks PKCS#7 SignedData messages around an external signing service. sign and
 * addsign produce a signedData ContentInfo that embeds the plain bytes themselves, while the
 * verify overloads and specialverify parse such a message, pair each SignerInfo with a certificate
 * by issuer name and serial number, and check the encrypted digest over the embedded content.
 * Every method runs its pkcs7, cert or certs arguments through MiscTools.checkPEM and
 * Base64-decodes them when it returns non-null, so those inputs may be raw DER or Base64. Signing
 * and checking go to the object from CryptionFactory.getInstance, keyed by the strings
 * SHA1_WITH_RSA and MD5_WITH_RSA. No state is kept between calls, and caught exceptions are
 * printed and reported as null or false.
 */
package ccit.security;

import ccit.security.key.RSAKey;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERConstructedSet;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * Has no fields, so one instance can serve any number of calls; each method builds or parses its
 * ASN.1 structures from scratch.
 */
public class PKCS7 implements ConstDefinitions, PKCSObjectIdentifiers {

    /**
     * Signs plain and wraps it as a one-signer SignedData ContentInfo with the plain bytes
     * embedded, returning its DER encoding or, when pem is true, that encoding in Base64; returns
     * null on any failure. The certificate supplies issuer and serial for the SignerInfo and, when
     * loadcert is true, is also embedded. No authenticated attributes are added, so the signature
     * from cryobj.sign covers plain itself.
     */
    public byte[] sign(String alg, byte[] plain, KeyData key, byte[] cert,
            String device, boolean loadcert, boolean pem) {
        try {
            // A non-null result means the certificate was given as Base64 text; decoding it here
            // lets the rest of the method parse DER only.
            byte[] certpem = MiscTools.checkPEM(cert);
            if (certpem != null)
                cert = Base64.decode(certpem);
            ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
            ASN1InputStream encais = new ASN1InputStream(bIn);
            DERObject encdobj = encais.readObject();
            // The certificate must decode to an ASN.1 SEQUENCE; anything else throws
            // ClassCastException and the method returns null.
            ASN1Sequence encass = (ASN1Sequence) encdobj;
            encais.close();
            bIn.close();
            bIn = null;

            // get issuer and SerialNumber
            X509CertificateStructure getcertobj = new X509CertificateStructure(
                    encass);
            X509Name issuername = getcertobj.getIssuer();
            DERInteger serialnumber = getcertobj.getSerialNumber();
            // Issuer and serial number are how the verify methods later locate this signer's
            // certificate, so they must come from the certificate whose key does the signing.
            IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(issuername,
                    serialnumber);

            // sign the content
            CryptionInterface cryobj = CryptionFactory.getInstance();
            // The digest algorithm chosen below is only a label and must agree with what this call
            // used; it is picked from the same alg string.
            byte[] signed = cryobj.sign(alg, key, plain, false);

            // digest Algorithm Identifier
            AlgorithmIdentifier digestalgor;
            // Any string other than SHA1_WITH_RSA, including MD5_WITH_RSA or an unknown name, is
            // labelled as MD5.
            if (alg.equals("SHA1_WITH_RSA"))
                digestalgor = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
            else
                digestalgor = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);

            // encryption Algorithm Identifier
            AlgorithmIdentifier encalg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);

            // encypted digest
            DEROctetString encdig = new DEROctetString(signed);

            // version
            DERInteger version = new DERInteger(1);

            // Signerinfo
            SignerInfo signerinfo = new SignerInfo(version, issuer,
                    digestalgor, null, encalg, encdig, null);

            // version 1
            DERInteger versi = new DERInteger(1);

            // DigestAlgorithmIdentifiers
            DEREncodableVector digalg = new DEREncodableVector();
            // The digestAlgorithms set holds exactly one entry here, matching the single
            // SignerInfo.
            digalg.add(digestalgor);
            DERSet algset = new DERSet(digalg);

            // contentinfo
            DEROctetString contentinfo = new DEROctetString(plain);
            // Content type data with the plain bytes as an OCTET STRING; getPlain and the verify
            // methods read the signed bytes back from this field.
            ContentInfo coninfo = new ContentInfo(PKCSObjectIdentifiers.data, contentinfo);

            // set certificates
            DEREncodableVector certvec = new DEREncodableVector();
            certvec.add(encass);
            DERSet certset = new DERSet(certvec);
            // Tagged [0] IMPLICIT, as the SignedData certificates field is laid out, with the
            // certificate SEQUENCE reused as parsed above.
            DERTaggedObject certtag = new DERTaggedObject(false, 0, certset);

            // signerinfo set
            DEREncodableVector signinfovec = new DEREncodableVector();
            signinfovec.add(signerinfo);
            DERSet signset = new DERSet(signinfovec);

            // signed data vector
            DEREncodableVector signdatavec = new DEREncodableVector();

            // construct signed data
            signdatavec.add(versi);
            signdatavec.add(algset);
            signdatavec.add(coninfo);
            // When loadcert is false the certificates field is left out, so a verifier must get
            // the certificate from outside the message, as the overloads taking external
            // certificates allow; verify(byte[], String, ArrayList) returns false for such a
            // message.
            if (loadcert == true)
                signdatavec.add(certtag);
            // The order version, digestAlgorithms, contentInfo, certificates, signerInfos is the
            // SignedData SEQUENCE layout that the SignedData parser in the verify methods reads.
            signdatavec.add(signset);

            // structuring the signed data sequence
            DERSequence signdata = new DERSequence(signdatavec);

            // pack the signed data into the ContentInfo data structure
            ContentInfo contentof = new ContentInfo(PKCSObjectIdentifiers.signedData,
                    signdata);

            // return
            DERBitString p7 = new DERBitString(contentof);
            // Wrapping the ContentInfo in DERBitString encodes it, and getBytes returns that DER
            // encoding rather than a BIT STRING, so the result starts with the outer ContentInfo
            // SEQUENCE.
            byte[] encoded = p7.getBytes();
            if (pem == false)
                return encoded;
            else {
                // Plain Base64 with no header or footer lines is returned; the other methods pass
                // such input through MiscTools.checkPEM before parsing.
                return Base64.encode(encoded);
            }

        } catch (Exception e) {
            // Every exception, from parsing, casting or signing, ends here, so callers only see a
            // null result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds one more signer to an existing SignedData message. It signs the plain bytes taken from
     * the message and rebuilds the SignedData with the new SignerInfo, digest algorithm and,
     * optionally, certificate placed ahead of the existing ones. The original ContentInfo is
     * copied unchanged, so every signer covers the same bytes. Output format and null on failure
     * match sign.
     */
    public byte[] addsign(String alg, byte[] pkcs7, KeyData key, byte[] cert,
            String device, boolean loadcert, boolean pem) {
        try {
            // The message and the certificate are each accepted as DER or Base64 on their own.
            byte[] signaturepem = MiscTools.checkPEM(pkcs7);
            if (signaturepem != null)
                pkcs7 = Base64.decode(signaturepem);
            byte[] certpem = MiscTools.checkPEM(cert);
            if (certpem != null)
                cert = Base64.decode(certpem);

            // get the original contentinfo
            ByteArrayInputStream bIn = new ByteArrayInputStream(pkcs7);
            ASN1InputStream p7in = new ASN1InputStream(bIn);
            DERObject p7obj = p7in.readObject();
            // The outer ContentInfo; its content is wrapped next in a one-element sequence so that
            // getObjectAt(0) yields the SignedData SEQUENCE the cast requires.
            ContentInfo p7seq = ContentInfo.getInstance(p7obj);

            // construct contentinfo sequence
            ASN1Sequence p7signdata = new DERSequence(p7seq.getContent());

            // construct SignedData and get the original attributes
            SignedData signdataobj = new SignedData((ASN1Sequence) p7signdata
                    .getObjectAt(0));

            // new digest algorithm set
            DERConstructedSet p7alg = new DERConstructedSet();

            // get the plain message from original signed message
            ASN1OctetString asodata = DEROctetString.getInstance(signdataobj
                    .getContentInfo().getContent());
            // The bytes to sign come from the existing message, not from the caller, so the new
            // signature is over exactly what earlier signers signed; a message whose inner content
            // is not an OCTET STRING fails here.
            byte[] plain = asodata.getOctets();

            // new certificate set
            DERConstructedSet p7cert = new DERConstructedSet();

            // new signerinfo set
            DERConstructedSet p7sign = new DERConstructedSet();

            // The source message is fully held in signdataobj by now, so its streams are closed
            // before the certificate is parsed.
            p7in.close();
            bIn.close();
            bIn = null;

            // get certificate infomation
            bIn = new ByteArrayInputStream(cert);
            ASN1InputStream encais = new ASN1InputStream(bIn);
            DERObject encdobj = encais.readObject();
            ASN1Sequence encass = (ASN1Sequence) encdobj;
            encais.close();
            bIn.close();
            bIn = null;

            // get issuer and SerialNumber
            X509CertificateStructure getcertobj = new X509CertificateStructure(
                    encass);
            X509Name issuername = getcertobj.getIssuer();
            DERInteger serialnumber = getcertobj.getSerialNumber();
            IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(issuername,
                    serialnumber);

            // sign the content
            CryptionInterface cryobj = CryptionFactory.getInstance();
            // As in sign, plain is signed directly with no authenticated attributes.
            byte[] signed = cryobj.sign(alg, key, plain, false);

            // digest Algorithm Identifier
            AlgorithmIdentifier digestalgor;
            if (alg.equals("SHA1_WITH_RSA")) {
                digestalgor = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
            } else
                digestalgor = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);

            // encryption Algorithm Identifier
            AlgorithmIdentifier encalg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);

            // encypted digest
            DEROctetString encdig = new DEROctetString(signed);

            // version
            DERInteger version = new DERInteger(1);

            // Signerinfo
            SignerInfo signerinfo = new SignerInfo(version, issuer,
                    digestalgor, null, encalg, encdig, null);

            // version 1
            DERInteger versi = new DERInteger(1);

            // DigestAlgorithmIdentifiers
            p7alg.addObject(digestalgor);
            // Existing digest algorithms are appended after the new one without a check for
            // repeats, so adding a SHA-1 signer to a SHA-1 message yields two identical entries.
            for (int i = 0; i < signdataobj.getDigestAlgorithms().size(); i++)
                p7alg.addObject(signdataobj.getDigestAlgorithms().getObjectAt(
                        i));

            // set certificates
            DERTaggedObject certtag = null;
            // The new certificate goes first in the set, before those already embedded; it is
            // added even if an equal certificate is already present.
            if (loadcert == true)
                p7cert.addObject(encass);
            if (signdataobj.getCertificates() != null) {
                for (int i = 0; i < signdataobj.getCertificates().size(); i++)
                    p7cert.addObject(signdataobj.getCertificates().getObjectAt(
                            i));
            }
            // The certificates field is written when either source supplies a certificate; with
            // loadcert false and no embedded certificates it stays absent, as it was in the source
            // message.
            if (loadcert == true || signdataobj.getCertificates() != null)
                certtag = new DERTaggedObject(false, 0, p7cert);

            // add new and original signerinfos
            p7sign.addObject(signerinfo);
            // Example: adding to a message with signers A and B gives the order new, A, B; the
            // verify methods check every signer regardless of its position.
            for (int i = 0; i < signdataobj.getSignerInfos().size(); i++)
                p7sign.addObject(signdataobj.getSignerInfos().getObjectAt(i));

            // signed data vector
            DEREncodableVector signdatavec = new DEREncodableVector();

            // construct signed data
            signdatavec.add(versi);
            signdatavec.add(p7alg);
            // Reusing the parsed ContentInfo object keeps the content type and embedded bytes
            // identical to the source message.
            signdatavec.add(signdataobj.getContentInfo());
            if (certtag != null)
                signdatavec.add(certtag);
            signdatavec.add(p7sign);

            // structuring the signed data sequence
            DERSequence signdata = new DERSequence(signdatavec);

            // pack the signed data into the ContentInfo data structure
            ContentInfo contentof = new ContentInfo(PKCSObjectIdentifiers.signedData,
                    signdata);

            // return
            DERBitString p7 = new DERBitString(contentof);
            // Same encoding step as in sign, so addsign output can itself be passed back to
            // addsign or to any verify overload.
            byte[] encoded = p7.getBytes();
            if (pem == true)
                return Base64.encode(encoded);
            else
                return encoded;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifies a message using only the certificates embedded in it. Every SignerInfo must match
     * an embedded certificate by issuer and serial and its signature must check out; the first
     * mismatch or failure returns false. The encoded certificate of each matched signer is
     * appended to certarray in signer order, so after a false result certarray may already hold
     * entries for signers checked before the failure.
     */
    public boolean verify(byte[] pkcs7, String device, ArrayList certarray) {

        try {
            byte[] signaturepem = MiscTools.checkPEM(pkcs7);
            if (signaturepem != null)
                pkcs7 = Base64.decode(signaturepem);

            ByteArrayInputStream bIn = new ByteArrayInputStream(pkcs7);
            ASN1InputStream p7in = new ASN1InputStream(bIn);
            DERObject p7obj = p7in.readObject();
            ContentInfo p7seq = ContentInfo
                    .getInstance(p7obj);
            // Wrapping the content in a one-element sequence and taking element 0 gives back the
            // SignedData SEQUENCE in the form the SignedData constructor takes.
            ASN1Sequence p7signdata = new DERSequence(p7seq.getContent());
            SignedData signdataobj = new SignedData((ASN1Sequence) p7signdata
                    .getObjectAt(0));
            ASN1OctetString asodata = DEROctetString.getInstance(signdataobj
                    .getContentInfo().getContent());
            byte[] plain = asodata.getOctets();
            // Either field may be absent from a parsed message, in which case its getter yields
            // null; both are needed here.
            ASN1Set p7cert = signdataobj.getCertificates();
            ASN1Set p7sign = signdataobj.getSignerInfos();
            DERBitString listderbit;

            // Without embedded certificates there is nothing to match signers against, so such a
            // message fails here rather than in the search below.
            if (p7cert == null || p7sign == null)
                return false;

            p7in.close();
            bIn.close();
            bIn = null;

            int certnumb = p7cert.size();
            int signnumb = p7sign.size();

            CertificateFactory fact = CertificateFactory
                    .getInstance("X.509");
            X509Certificate[] certlist = new X509Certificate[certnumb];
            SignerInfo[] signlist = new SignerInfo[signnumb];

            // Rejects a message with more SignerInfos than embedded certificates before any
            // certificate is parsed; 3 signers and 2 certificates return false at once, while
            // equal or fewer signers go on to the per-signer search.
            if (signnumb > certnumb)
                return false;

            for (int i = 0; i < certnumb; i++) {
                // Each set element is re-encoded to DER through DERBitString.getBytes so the
                // standard CertificateFactory can parse it into an X509Certificate.
                listderbit = new DERBitString(p7cert.getObjectAt(i));
                bIn = new ByteArrayInputStream(listderbit.getBytes());
                certlist[i] = (X509Certificate) fact.generateCertificate(bIn);
                bIn.close();
                bIn = null;
            }

            // get certarray & key list
            for (int i = 0; i < signnumb; i++) {
                // A fresh key per signer, so a public key from an earlier signer is never reused.
                RSAKey key = new RSAKey();
                // Stays empty when the signer's digest OID is neither MD5 nor SHA-1.
                String alg = "";
                // get the signerinfo
                signlist[i] = SignerInfo.getInstance(p7sign.getObjectAt(i));
                // signerinfo with corresponding certificate
                for (int j = 0; j < certnumb; j++) {
                    // Match on issuer name and serial number: the certificate's issuer DN string
                    // is parsed into an X509Name with the reverse flag set and compared with
                    // ordering taken into account, and the serial BigIntegers must be equal.
                    if (signlist[i].getIssuerAndSerialNumber().getName().equals(
                            (new X509Name(true, certlist[j].getIssuerDN().getName())),
                            true) == true
                            && signlist[i].getIssuerAndSerialNumber()
                                    .getCertificateSerialNumber().getValue()
                                    .equals(certlist[j].getSerialNumber())) {
                        // Output for the caller: the DER encoding of the certificate that matched
                        // this signer.
                        certarray.add(certlist[j].getEncoded());
                        PublicKey pubkey = certlist[j].getPublicKey();
                        // The public key's encoding is a SubjectPublicKeyInfo SEQUENCE; element 1
                        // is the BIT STRING whose bytes are the algorithm-specific key, which
                        // RSAKey takes.
                        bIn = new ByteArrayInputStream(pubkey.getEncoded());
                        ASN1InputStream ais = new ASN1InputStream(bIn);
                        DERObject dobj = ais.readObject();
                        ASN1Sequence ass = (ASN1Sequence) dobj;
                        ais.close();
                        bIn.close();
                        bIn = null;
                        DERBitString pubbit = DERBitString.getInstance(ass
                                .getObjectAt(1));
                        key.setPublickey(pubbit.getBytes());
                        break;
                    }
                    // Reached with j at the last index only when no certificate matched, since a
                    // match breaks out before this test; with 3 certificates and no match at j =
                    // 0, 1 or 2, false is returned at j = 2.
                    if (j == certnumb - 1)
                        return false;
                }

                // get digest algorithm
                if (signlist[i].getDigestAlgorithm().getObjectId().getId()
                        .equals(PKCSObjectIdentifiers.md5.getId()) == true)
                    alg = "MD5_WITH_RSA";
                else if (signlist[i].getDigestAlgorithm().getObjectId().getId()
                        .equals(OIWObjectIdentifiers.idSHA1.getId()) == true)
                    alg = "SHA1_WITH_RSA";

                // verify
                CryptionInterface cryobj = CryptionFactory.getInstance();
                // The signature is checked against the embedded plain bytes directly, matching how
                // sign and addsign produce it.
                if (cryobj.verify(alg, key, plain, signlist[i]
                        .getEncryptedDigest().getOctets()) == false)
                    return false;
            }
            // Only reached after every signer matched a certificate and verified.
            return true;
        } catch (Exception e) {
            // Malformed input, such as content that is not an OCTET STRING or an unparsable
            // certificate, ends here as false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Verifies as the one-argument overload does, but also accepts external certificates in certs,
     * tried first as a single X.509 certificate, then as a PKCS#7 SignedData whose certificates
     * field is read, then as a bare SEQUENCE of certificates. External certificates precede
     * embedded ones in the search, and a message with no embedded certificates is allowed. Returns
     * false if certs fits none of the three forms.
     */
    public boolean verify(byte[] pkcs7, byte[] certs, String device,
            ArrayList certarray) {

        try {
            // pem check
            byte[] signaturepem = MiscTools.checkPEM(pkcs7);
            // Message and certificate bytes are each accepted as DER or Base64 on their own.
            if (signaturepem != null)
                pkcs7 = Base64.decode(signaturepem);
            byte[] certpem = MiscTools.checkPEM(certs);
            if (certpem != null)
                certs = Base64.decode(certpem);

            // get external certificate
            ByteArrayInputStream bIn = new ByteArrayInputStream(certs);
            CertificateFactory certfact = CertificateFactory
                    .getInstance("X.509");
            // certificate array
            X509Certificate certobj = null;
            // At most one of singlecert and p7list ends true, recording which form certs took;
            // certaccount counts the external certificates found.
            boolean singlecert = false;
            boolean p7list = false;
            ASN1Sequence inseq = null;
            ASN1Set listdata = null;
            X509Certificate[] objarray = null;
            int certaccount = 0;
            try {
                // A failure to read a single certificate is swallowed so the next form can be
                // tried, and the flag stays false.
                certobj = (X509Certificate) certfact.generateCertificate(bIn);
                singlecert = true;
                certaccount = 1;
            } catch (Exception ex) {
            }
            bIn.close();
            bIn = null;
            // if it is not single certificate
            if (singlecert == false) {
                try {
                    ContentInfo conobj = null;
                    // pkcs7 list
                    bIn = new ByteArrayInputStream(certs);
                    ASN1InputStream asn1in = new ASN1InputStream(bIn);
                    DERObject inobj = asn1in.readObject();
                    // A ContentInfo is a SEQUENCE; input that is not one throws here and falls
                    // through to the catch.
                    inseq = (ASN1Sequence) inobj;
                    conobj = new ContentInfo(inseq);
                    SignedData asndata = SignedData.getInstance(conobj
                            .getContent());
                    // A SignedData without certificates yields null here and the size call then
                    // throws, leaving p7list false so the bare-sequence form is tried.
                    listdata = asndata.getCertificates();
                    bIn.close();
                    bIn = null;
                    certaccount = listdata.size();
                    p7list = true;

                    // Each listed certificate is re-encoded and parsed as in the embedded case;
                    // one bad entry abandons this form as a whole.
                    objarray = new X509Certificate[certaccount];
                    DERBitString listderbit;
                    // read certificate list
                    for (int i = 0; i < certaccount; i++) {
                        listderbit = new DERBitString(listdata.getObjectAt(i));
                        bIn = new ByteArrayInputStream(listderbit.getBytes());
                        objarray[i] = (X509Certificate) certfact
                                .generateCertificate(bIn);
                        bIn.close();
                        bIn = null;
                    }
                } catch (Exception se) {
                    bIn.close();
                    bIn = null;

                }
                // certificate sequence
                if (p7list == false && singlecert == false) {
                    // Last form: the input is read as a SEQUENCE whose every element is a
                    // certificate, and a failure here returns false.
                    try {
                        bIn = new ByteArrayInputStream(certs);
                        ASN1InputStream asn1in = new ASN1InputStream(bIn);
                        DERObject inobj = asn1in.readObject();
                        inseq = (ASN1Sequence) inobj;
                        bIn.close();
                        bIn = null;
                        // Example: a SEQUENCE holding two certificates gives certaccount 2 and two
                        // parsed entries.
                        certaccount = inseq.size();
                        objarray = new X509Certificate[certaccount];
                        DERBitString listderbit;
                        // read the certificate list
                        for (int i = 0; i < certaccount; i++) {
                            listderbit = new DERBitString(inseq
                                    .getObjectAt(i));
                            bIn = new ByteArrayInputStream(listderbit
                                    .getBytes());
                            objarray[i] = (X509Certificate) certfact
                                    .generateCertificate(bIn);
                            bIn.close();
                            bIn = null;
                        }
                    }

                    catch (Exception sle) {
                        bIn.close();
                        bIn = null;
                        return false;

                    }
                }
            }
            // get the pkcs7
            bIn = new ByteArrayInputStream(pkcs7);
            // The message is parsed only after the external certificates, so a certs argument
            // fitting no form returns false without reading pkcs7.
            ASN1InputStream p7in = new ASN1InputStream(bIn);
            DERObject p7obj = p7in.readObject();
            ContentInfo p7seq = ContentInfo.getInstance(p7obj);
            ASN1Sequence p7signdata = new DERSequence(p7seq.getContent());
            SignedData signdataobj = new SignedData((ASN1Sequence) p7signdata
                    .getObjectAt(0));
            ASN1OctetString asodata = DEROctetString.getInstance(signdataobj
                    .getContentInfo().getContent());
            byte[] plain = asodata.getOctets();
            ASN1Set p7cert = signdataobj.getCertificates();

            ASN1Set p7sign = signdataobj.getSignerInfos();

            p7in.close();
            bIn.close();
            bIn = null;

            // Unlike the one-argument overload, the signer count is not compared with the
            // certificate count.
            int signnumb = p7sign.size();
            CertificateFactory fact = CertificateFactory
                    .getInstance("X.509");
            int certnumb;
            // A message without embedded certificates is accepted here, since the external ones
            // may cover every signer.
            if (p7cert == null) {
                certnumb = 0;
            } else
                certnumb = p7cert.size();

            // External certificates fill indices 0 to certaccount-1 and embedded ones follow; with
            // 1 external and 2 embedded the array has 3 slots, the embedded ones at 1 and 2.
            X509Certificate[] certlist = new X509Certificate[certnumb
                    + certaccount];
            DERBitString listderbit;
            // read certificate from p7, after the external ones, which are matched first
            if (p7cert != null) {
                for (int i = 0; i < certnumb; i++) {
                    listderbit = new DERBitString(p7cert.getObjectAt(i));
                    bIn = new ByteArrayInputStream(listderbit.getBytes());
                    certlist[certaccount + i] = (X509Certificate) fact.generateCertificate(bIn);
                    bIn.close();
                    bIn = null;
                }
            }
            // read certificate from external
            if (singlecert == false) {
                // objarray was filled by the SignedData form or the bare-sequence form; the
                // single-certificate form uses certobj instead.
                for (int i = 0; i < certaccount; i++)
                    certlist[i] = objarray[i];
            } else
                certlist[0] = certobj;

            SignerInfo[] signlist = new SignerInfo[signnumb];

            // get certarray & key list
            for (int i = 0; i < signnumb; i++) {
                RSAKey key = new RSAKey();
                String alg = "";
                // get the signerinfo
                signlist[i] = SignerInfo.getInstance(p7sign.getObjectAt(i));
                // signerinfo with corresponding certificate
                for (int j = 0; j < certnumb + certaccount; j++) {
                    // Same issuer and serial match as the one-argument overload, now across
                    // external and embedded certificates, so an external certificate is taken when
                    // both hold the same issuer and serial.
                    if (signlist[i].getIssuerAndSerialNumber().getName().equals(
                            (new X509Name(true, certlist[j].getIssuerDN().getName())),
                            true) == true
                            && signlist[i].getIssuerAndSerialNumber()
                                    .getCertificateSerialNumber().getValue()
                                    .equals(certlist[j].getSerialNumber())) {
                        // Appended per signer, so the same certificate is added again for every
                        // signer that matches it.
                        certarray.add(certlist[j].getEncoded());
                        PublicKey pubkey = certlist[j].getPublicKey();
                        bIn = new ByteArrayInputStream(pubkey.getEncoded());
                        ASN1InputStream ais = new ASN1InputStream(bIn);
                        DERObject dobj = ais.readObject();
                        ASN1Sequence ass = (ASN1Sequence) dobj;
                        ais.close();
                        bIn.close();
                        bIn = null;
                        DERBitString pubbit = DERBitString.getInstance(ass
                                .getObjectAt(1));
                        key.setPublickey(pubbit.getBytes());
                        break;
                    }
                    // No certificate matched this signer; with 1 external and 2 embedded, no match
                    // at j = 0, 1 or 2 returns false at j = 2.
                    if (j == certnumb + certaccount - 1)
                        return false;
                }

                // get digest algorithm
                if (signlist[i].getDigestAlgorithm().getObjectId().getId()
                        .equals(PKCSObjectIdentifiers.md5.getId()) == true)
                    alg = "MD5_WITH_RSA";
                else if (signlist[i].getDigestAlgorithm().getObjectId().getId()
                        .equals(OIWObjectIdentifiers.idSHA1.getId()) == true)
                    alg = "SHA1_WITH_RSA";

                // verify
                CryptionInterface cryobj = CryptionFactory.getInstance();
                // Verification is again over the embedded content; a single failing signer fails
                // the whole message.
                if (cryobj.verify(alg, key, plain, signlist[i]
                        .getEncryptedDigest().getOctets()) == false)
                    return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Verifies with external certificates given as a list of encoded byte arrays, searched ahead
     * of any embedded ones. The list elements are not passed through the PEM check, and an element
     * that is not a byte array or not a certificate raises an exception that returns false.
     * Matching, verification and certarray output otherwise follow the other verify overloads.
     */
    public boolean verify(byte[] pkcs7, ArrayList incertarray, String device,
            ArrayList certarray) {
        try {
            byte[] signaturepem = MiscTools.checkPEM(pkcs7);
            if (signaturepem != null)
                pkcs7 = Base64.decode(signaturepem);
            // get the p7
            ByteArrayInputStream bIn = new ByteArrayInputStream(pkcs7);
            ASN1InputStream p7in = new ASN1InputStream(bIn);
            DERObject p7obj = p7in.readObject();
            ContentInfo p7seq = ContentInfo
                    .getInstance(p7obj);
            ASN1Sequence p7signdata = new DERSequence(p7seq.getContent());
            SignedData signdataobj = new SignedData((ASN1Sequence) p7signdata
                    .getObjectAt(0));
            ASN1OctetString asodata = DEROctetString.getInstance(signdataobj
                    .getContentInfo().getContent());
            byte[] plain = asodata.getOctets();
            ASN1Set p7cert = signdataobj.getCertificates();
            ASN1Set p7sign = signdataobj.getSignerInfos();

            p7in.close();
            bIn.close();
            bIn = null;

            int signnumb = p7sign.size();
            int certnumb;
            // Embedded certificates are optional here too; certnumb 0 leaves the array sized by
            // the external list alone.
            if (p7cert == null)
                certnumb = 0;
            else
                certnumb = p7cert.size();

            CertificateFactory fact = CertificateFactory
                    .getInstance("X.509");
            // Example: 2 external certificates and 1 embedded give 3 slots, the embedded
            // certificate at index 2.
            X509Certificate[] certlist = new X509Certificate[certnumb
                    + incertarray.size()];
            SignerInfo[] signlist = new SignerInfo[signnumb];

            // read certificate from p7, after the external ones, which are matched first
            if (p7cert != null) {
                DERBitString listderbit;
                for (int i = 0; i < certnumb; i++) {
                    listderbit = new DERBitString(p7cert.getObjectAt(i));
                    bIn = new ByteArrayInputStream(listderbit.getBytes());
                    certlist[incertarray.size() + i] = (X509Certificate) fact.generateCertificate(bIn);
                    bIn.close();
                    bIn = null;
                }
            }
            // read certificate from external
            for (int j = 0; j < incertarray.size(); j++) {
                // Each element is cast to byte[] and parsed directly by CertificateFactory.
                bIn = new ByteArrayInputStream((byte[]) incertarray.get(j));
                certlist[j] = (X509Certificate) fact.generateCertificate(bIn);
            }

            // get certarray & key list
            for (int i = 0; i < signnumb; i++) {
                RSAKey key = new RSAKey();
                String alg = "";
                // get the signerinfo
                signlist[i] = SignerInfo.getInstance(p7sign.getObjectAt(i));
                // signerinfo with corresponding certificate
                for (int j = 0; j < certnumb + incertarray.size(); j++) {
                    // Same match as in the other overloads; the lower indices, holding the
                    // external certificates, are tried first.
                    if (signlist[i].getIssuerAndSerialNumber().getName().equals(
                            (new X509Name(true, certlist[j].getIssuerDN().getName())),
                            true) == true
                            && signlist[i].getIssuerAndSerialNumber()
                                    .getCertificateSerialNumber().getValue()
                                    .equals(certlist[j].getSerialNumber())) {
                        // Appended in signer order, as in the other overloads.
                        certarray.add(certlist[j].getEncoded());
                        PublicKey pubkey = certlist[j].getPublicKey();
                        bIn = new ByteArrayInputStream(pubkey.getEncoded());
                        ASN1InputStream ais = new ASN1InputStream(bIn);
                        DERObject dobj = ais.readObject();
                        ASN1Sequence ass = (ASN1Sequence) dobj;
                        ais.close();
                        bIn.close();
                        bIn = null;
                        DERBitString pubbit = DERBitString.getInstance(ass
                                .getObjectAt(1));
                        key.setPublickey(pubbit.getBytes());
                        break;
                    }
                    // End of the search without a match; the break skips this test whenever a
                    // certificate matched.
                    if (j == certnumb + incertarray.size() - 1)
                        return false;
                }

                // get digest algorithm
                if (signlist[i].getDigestAlgorithm().getObjectId().getId()
                        .equals(PKCSObjectIdentifiers.md5.getId()) == true)
                    alg = "MD5_WITH_RSA";
                else if (signlist[i].getDigestAlgorithm().getObjectId().getId()
                        .equals(OIWObjectIdentifiers.idSHA1.getId()) == true)
                    alg = "SHA1_WITH_RSA";

                // verify
                CryptionInterface cryobj = CryptionFactory.getInstance();
                if (cryobj.verify(alg, key, plain, signlist[i]
                        .getEncryptedDigest().getOctets()) == false)
                    return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Verifies from the certificates' side: for each encoded certificate in certarray it finds the
     * SignerInfo with the same issuer and serial and checks that signature, ignoring any embedded
     * certificates. Each supplied certificate must match some signer, but signers with no
     * certificate in certarray are not checked, and an empty certarray returns true without
     * checking any signature. Unlike the verify overloads, certarray is only read here.
     */
    public boolean specialverify(byte[] pkcs7, ArrayList certarray, String device) {
        try {
            byte[] signaturepem = MiscTools.checkPEM(pkcs7);
            if (signaturepem != null)
                pkcs7 = Base64.decode(signaturepem);

            // get the p7
            ByteArrayInputStream bIn = null;
            CertificateFactory certfact = CertificateFactory
                    .getInstance("X.509");
            X509Certificate[] certobj = null;
            // certificates read from certarray
            X509Certificate[] certlist = new X509Certificate[certarray.size()];

            // Only the content and the SignerInfos are read from the message; its certificates
            // field is not consulted.
            bIn = new ByteArrayInputStream(pkcs7);
            ASN1InputStream p7in = new ASN1InputStream(bIn);
            DERObject p7obj = p7in.readObject();
            ContentInfo p7seq = ContentInfo.getInstance(p7obj);

            ASN1Sequence p7signdata = new DERSequence(p7seq.getContent());
            SignedData signdataobj = new SignedData((ASN1Sequence) p7signdata
                    .getObjectAt(0));
            ASN1OctetString asodata = DEROctetString.getInstance(signdataobj
                    .getContentInfo().getContent());
            byte[] plain = asodata.getOctets();
            ASN1Set p7sign = signdataobj.getSignerInfos();

            p7in.close();
            bIn.close();
            bIn = null;

            // The SignerInfos are searched afresh for each certificate, starting again from the
            // first one.
            int signnumb = p7sign.size();
            // get certarray & key list
            for (int j = 0; j < certarray.size(); j++) {
                RSAKey key = new RSAKey();
                String alg = "";
                // Set to the matching signer's encrypted digest, while alg is set from that
                // signer's digest OID.
                byte[] signdata = null;
                bIn = new ByteArrayInputStream((byte[]) certarray.get(j));
                // Elements must be byte arrays of encoded certificates; they are not passed
                // through the PEM check.
                certlist[j] = (X509Certificate) certfact.generateCertificate(bIn);
                SignerInfo[] signlist = new SignerInfo[signnumb];
                // find the signerinfo matching this certificate
                for (int i = 0; i < signnumb; i++) {
                    // get the signerinfo
                    signlist[i] = SignerInfo.getInstance(p7sign.getObjectAt(i));
                    // signerinfo with corresponding certificate
                    if (signlist[i].getIssuerAndSerialNumber().getName().equals(
                            (new X509Name(true, certlist[j].getIssuerDN().getName())),
                            true) == true
                            && signlist[i].getIssuerAndSerialNumber()
                                    .getCertificateSerialNumber().getValue()
                                    .equals(certlist[j].getSerialNumber())) {
                        // get digest algorithm
                        if (signlist[i].getDigestAlgorithm().getObjectId()
                                .getId().equals(PKCSObjectIdentifiers.md5.getId()) == true)
                            alg = "MD5_WITH_RSA";
                        else if (signlist[i].getDigestAlgorithm().getObjectId()
                                .getId()
                                .equals(OIWObjectIdentifiers.idSHA1.getId()) == true)
                            alg = "SHA1_WITH_RSA";
                        signdata = signlist[i].getEncryptedDigest().getOctets();
                        break;
                    }
                    // No signer matched this certificate after the whole set was searched; with 2
                    // signers and no match at i = 0 or 1, false is returned at i = 1.
                    if (i == signnumb - 1)
                        return false;
                }

                // get key
                PublicKey pubkey = certlist[j].getPublicKey();
                // Same SubjectPublicKeyInfo step as in verify, taking the key bytes from the BIT
                // STRING at element 1.
                bIn = new ByteArrayInputStream(pubkey.getEncoded());
                ASN1InputStream ais = new ASN1InputStream(bIn);
                DERObject dobj = ais.readObject();
                ASN1Sequence ass = (ASN1Sequence) dobj;
                ais.close();
                bIn.close();
                bIn = null;
                DERBitString pubbit = DERBitString.getInstance(ass
                        .getObjectAt(1));
                key.setPublickey(pubbit.getBytes());

                // verify
                CryptionInterface cryobj = CryptionFactory.getInstance();
                // A supplied certificate whose signature fails stops the loop with false.
                if (cryobj.verify(alg, key, plain, signdata) == false)
                    return false;
            }

            // Reached after every certificate in certarray matched a signer and verified,
            // including when certarray is empty.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the embedded content bytes of a SignedData message given as DER or Base64, without
     * checking any signature; returns null when the message does not parse or its inner content is
     * not an OCTET STRING.
     */
    public byte[] getPlain(byte[] pkcs7) {
        ByteArrayInputStream bIn = null;
        try {
            byte[] signaturepem = MiscTools.checkPEM(pkcs7);
            if (signaturepem != null)
                pkcs7 = Base64.decode(signaturepem);
            // get the pkcs7
            bIn = new ByteArrayInputStream(pkcs7);
            ASN1InputStream p7in = new ASN1InputStream(bIn);
            DERObject p7obj = p7in.readObject();
            ContentInfo p7seq = ContentInfo.getInstance(p7obj);

            ASN1Sequence p7signdata = new DERSequence(p7seq.getContent());
            SignedData signdataobj = new SignedData((ASN1Sequence) p7signdata
                    .getObjectAt(0));

            // getInstance on the inner content requires an OCTET STRING, which sign writes and
            // addsign copies.
            ASN1OctetString asodata = DEROctetString.getInstance(signdataobj
                    .getContentInfo().getContent());

            byte[] plain = asodata.getOctets();

            bIn.close();
            bIn = null;
            return plain;

        } catch (Exception e) {
            e.printStackTrace();

            // Callers see only null for any failure; an empty embedded content gives an empty
            // array, not null.
            return null;
        }
    }
}
