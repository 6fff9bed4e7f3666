/*
 * Turns DER-encoded RSA key structures into JCA RSA key objects through a KeyFactory. getRPKS
 * reads a PKCS#1 private key sequence. The byte-array getPublicKeyFormSPK reads a
 * SubjectPublicKeyInfo, and its overload takes one that is already parsed. getPublicKey reads a
 * bare modulus-and-exponent sequence. Each of the four methods catches any exception, prints its
 * stack trace and returns null, so callers must check for null rather than catch.
 */
package ccit.security;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PrivateKeyFromDER {

	public static RSAPrivateKey getRPKS(byte[] keyder) {
		//DER_V = 0
		//modulus = 1
		//PublicExponent = 2
		//PrivateExponent = 3
		//P = 4
		//Q = 5
		//Dp = 6
		//Dq = 7
		//Coefficient = 8

		try{
		    // Expects the PKCS#1 layout listed above. Element 0, the version, is never read. A
		    // shorter sequence or a non-integer element throws, and the method returns null.
		    ByteArrayInputStream bIn = new ByteArrayInputStream(keyder);
		    ASN1InputStream ais = new ASN1InputStream(bIn);
		    DERObject encdobj = ais.readObject();
		    ASN1Sequence encass=(ASN1Sequence) encdobj;
		    DERInteger encdermod = DERInteger.getInstance(encass.getObjectAt(1));
		    BigInteger mod = encdermod.getValue();
		    DERInteger encderexp = DERInteger.getInstance(encass.getObjectAt(2));
		    BigInteger pubexp = encderexp.getValue();
		    DERInteger encderpriexp = DERInteger.getInstance(encass.getObjectAt(3));
		    BigInteger priexp = encderpriexp.getValue();
		    DERInteger encderp = DERInteger.getInstance(encass.getObjectAt(4));
		    BigInteger primeP = encderp.getValue();
		    DERInteger encderq = DERInteger.getInstance(encass.getObjectAt(5));
		    BigInteger primeQ = encderq.getValue();
		    DERInteger encderdp = DERInteger.getInstance(encass.getObjectAt(6));
		    BigInteger DP = encderdp.getValue();
		    DERInteger encderdq = DERInteger.getInstance(encass.getObjectAt(7));
		    BigInteger DQ = encderdq.getValue();
		    DERInteger encdercoff = DERInteger.getInstance(encass.getObjectAt(8));
		    BigInteger QmodP = encdercoff.getValue();
		    ais.close();
		    bIn.close();
		    bIn=null;
		    //私钥指数由公钥指数和P、Q重新计算
		    priexp = pubexp.modInverse(primeP.subtract(BigInteger.ONE)
				    .multiply(primeQ.subtract(BigInteger.ONE)));
		    // Example of the recomputed exponent: e = 3, p = 5 and q = 11 give (p-1)(q-1) = 40 and
		    // d = 27, since 3 × 27 = 81 ≡ 1 mod 40. If e has no inverse, modInverse throws and
		    // null is returned.
		    KeySpec prikeyspec = new RSAPrivateCrtKeySpec(mod, pubexp, priexp, primeP, primeQ, DP, DQ, QmodP);
		    KeyFactory prikeyfact = KeyFactory.getInstance("RSA");
		    return (RSAPrivateKey) prikeyfact.generatePrivate(prikeyspec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static RSAPublicKey getPublicKeyFormSPK(byte[] keyder) {
		ByteArrayInputStream bIn = new ByteArrayInputStream(keyder);
		try {
			ASN1InputStream asn1in = new ASN1InputStream(bIn);
			// Closing a ByteArrayInputStream has no effect, so the read that follows still sees
			// all of keyder.
			bIn.close();
		    bIn=null;
		    DERObject inobj = asn1in.readObject();
		    asn1in.close();
		    ASN1Sequence inseq =(ASN1Sequence)inobj;
		    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(inseq);
		    // The subject key bit string is parsed as the PKCS#1 RSAPublicKey sequence, with the
		    // modulus at 0 and the public exponent at 1.
		    DERObject dobj = info.getPublicKey();
		    ASN1Sequence ass = (ASN1Sequence)dobj;
		    DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
		    BigInteger mod = dermod.getValue();

		    DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
			BigInteger exp = derexp.getValue();

			RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(mod, exp);
			KeyFactory pubkeyfact = KeyFactory.getInstance("RSA");
			return (RSAPublicKey) pubkeyfact.generatePublic(pubkeyspec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same extraction as the byte-array overload, for a SubjectPublicKeyInfo the caller has
	 * already parsed. A key body that is not a sequence fails the cast and gives null.
	 */
	public static RSAPublicKey getPublicKeyFormSPK(SubjectPublicKeyInfo info){
		try{
            DERObject dobj = info.getPublicKey();
		    ASN1Sequence ass = (ASN1Sequence)dobj;
		    DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
		    BigInteger mod = dermod.getValue();
		    DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
			BigInteger exp = derexp.getValue();
			RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(mod, exp);
			KeyFactory pubkeyfact = KeyFactory.getInstance("RSA");
			return (RSAPublicKey) pubkeyfact.generatePublic(pubkeyspec);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes the bare RSAPublicKey sequence with no algorithm identifier around it. Given
	 * SubjectPublicKeyInfo bytes, element 0 is not an integer, so the method returns null.
	 */
	public static RSAPublicKey getPublicKey(byte[] pubkeybyte) {

		try{
			ByteArrayInputStream bIn = new ByteArrayInputStream(pubkeybyte);
			ASN1InputStream ais = new ASN1InputStream(bIn);
			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence)dobj;
			ais.close();
			bIn.close();
			bIn=null;
		    DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
		    BigInteger mod = dermod.getValue();
		    DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
			BigInteger exp = derexp.getValue();
			RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(mod, exp);
			KeyFactory pubkeyfact = KeyFactory.getInstance("RSA");
			return (RSAPublicKey) pubkeyfact.generatePublic(pubkeyspec);
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
