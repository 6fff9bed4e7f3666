/*
 * Collects certificate and RSA private key pairs and packs them into a password-protected PKCS#12
 * (PFX) structure. Callers add pairs with addCertAndVkey, which appends to three parallel vectors
 * at index total, and then call makepfx. makepfx puts all certificates into one SafeContents
 * encrypted with 40-bit RC2, and each key into its own triple-DES shrouded key bag inside a plain
 * SafeContents. Each certificate is linked to its key by a localKeyId built from their shared
 * index, and the whole AuthenticatedSafe is sealed with an HMAC-SHA1 MAC. All key material is
 * derived from the password by the PKCS#12 scheme, with one salt and one iteration count.
 */
package ccit.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.util.encoders.Base64;

/**
 * 根据多个证书和私钥对生成一个pfx
 */
public class PKCS12 implements PKCSObjectIdentifiers,ConstDefinitions{

	//BASE64编解码器，静态
	private static Base64 base64 = new Base64();
	//ContentInfo定位信息的数据结构
	private ContentInfo[] authenticatedSafe;
	//证书数据
	private Vector certs = new Vector();
	//私钥数据
	private Vector vkeys = new Vector();
	//证书或密钥的别名
	private Vector friendlynames = new Vector();
	//众多密钥时的id值
	private Vector keyids = new Vector();
	//错误码
	private int errorcode = 0;
	//已加入的证书和私钥对的个数
	private int total = 0;
	private int index = 0;

	/**
	 * 加入一个证书和对应的私钥
	 * @param cert   DER格式或者PEM格式的证书
	 * @param key    PKCS1格式的私钥
	 * @param friendname 证书或密钥的别名
	 * @throws PKCS12Exception 证书或私钥为空时抛出
	 *                    1201：证书或私钥为空
	 */
	public void addCertAndVkey(byte[] cert, byte[] key,String friendname)throws PKCS12Exception{
		// Empty input is refused here, so makepfx never sees an empty certificate. A null or empty
		// friendname is accepted and only drops the friendlyName attribute.
		if(cert == null || key == null || cert.length == 0 || key.length == 0){
			throw new PKCS12Exception(1201,"cert and key cannot be null");
		}
		//存储证书
		certs.add(total, cert);
		//存储私钥
		vkeys.add(total, key);
		//证书或密钥的别名
		friendlynames.add(total, friendname);
		//告诉程序此时的角标最大位置
		total++;
	}

	/**
	 * 生成PFX
	 * @param password 保护口令
	 * @param pem      是否返回BASE64编码的结果
	 * @return PFX数据
	 * @throws PKCS12Exception 在某一过程出错的时候抛出
	 *                    1202：私钥的格式不为Pkcs1
	 *                    1203：加密出现异常
	 *                    1204：编码出现异常
	 */
	public byte[] makepfx(String password, boolean pem) throws PKCS12Exception{
		ByteArrayInputStream bIn = null;
		ASN1InputStream asn1in = null;
		DERObject inobj = null;
		ContentInfo ci = null;
		CertBag certbag = null;
		SafeBag safebag = null;
		authenticatedSafe = new ContentInfo[2];
		byte[] randombytes = new byte[100];
		//随机生成一个随机数
		SecureRandom rad = new SecureRandom();
		// One salt is made here and reused for the certificate encryption, for every key
		// encryption and for the MAC, each with 1024 iterations.
		rad.nextBytes(randombytes);
		//randomkey是MD5算出的摘要
		byte[] randomkey = Digest.digestWithMD5(randombytes);
		//salt取前8位
		byte[] salt = new byte[8];
		// Only the first 8 digest bytes are used as the salt.
		System.arraycopy(randomkey, 0, salt, 0, 8);
		//迭代次数
		int iCount = 1024;
		//定义参数
		CipherParameters params = null;
		// One output buffer serves every DER encoding below. It is reset before each reuse so that
		// toByteArray returns only the latest object.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream derOut = new DEROutputStream(bOut);
		//证书的SafeBag集合
		DEREncodableVector certnode = new DEREncodableVector();
		//私钥的SafeBag集合
		DEREncodableVector keynode = new DEREncodableVector();
		//先处理所有证书，放入certnode，接着生成第一个contentinfo
		byte[] plain;
		try{
		    // Walking by index keeps certificate i aligned with key i and friendly name i.
		    for (int i = 0; i < total; i++) {
		        //每个别名
		    	String friendname = (String)friendlynames.get(i);
		    	byte[] cert = (byte[])certs.get(i);
		    	//检查证书是否为PEM格式，是则解码
		    	byte[] pemcert = MiscTools.checkPEM(cert);
		    	if(pemcert != null){
		    		cert = base64.decode(pemcert);
		    	}
		        certbag = new CertBag(PKCSObjectIdentifiers.x509certType,new DEROctetString(cert));
		        DEREncodableVector attrs = new DEREncodableVector();
		        //hexvalue表示localKeyID
		        DERSet set = null;
		        // The localKeyId is the bytes of the lowercase hex text of the index. For example,
		        // index 10 gives the single byte of "a". The key bag at the same index gets the
		        // same value, which ties the pair together.
		        DEROctetString keyid = new DEROctetString(Integer.toHexString(i).getBytes());
		        DEREncodableVector localkeyidseq = new DEREncodableVector();
		        localkeyidseq.add(keyid);
		        set = new DERSet(localkeyidseq);
		        localkeyidseq = null;
		        Attribute attri1 = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,set);
		        attrs.add(attri1);
		        //friendname为别名
		        if(friendname != null && friendname.length() != 0){
			        DERBMPString friendlyname = new DERBMPString(friendname);
			        DEREncodableVector friendlynameseq = new DEREncodableVector();
			        friendlynameseq.add(friendlyname);
			        set = new DERSet(friendlynameseq);
			        friendlynameseq = null;
			        Attribute attri2 = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,set);
			        attrs.add(attri2);
		        }
		        DERSet set1 = new DERSet(attrs);
		        safebag = new SafeBag(PKCSObjectIdentifiers.certBag,certbag.getDERObject(),set1);
		        certnode.add(safebag);
		    }
		    // All certificate bags form one SafeContents sequence, which is encrypted as a whole.
		    derOut.writeObject(new DERSequence(certnode));
		    byte[] safecontent = bOut.toByteArray();
		    // Derives a 40-bit RC2 key and a 64-bit IV from the password, salt and iteration
		    // count.
		    params = generateKey(password.toCharArray(),salt,iCount,40);
		    byte[] cipher2 = encrypt(safecontent,params,false);
		    // encrypt signals a failed final block by returning null, not by throwing.
		    if(cipher2 == null){
		    	throw new PKCS12Exception(1203,"encrypt error");
		    }
		    //第一个Safecontent
			PKCS12PBEParams pp2 = new PKCS12PBEParams(salt,iCount);
			// The algorithm identifier records the same salt and count, so a reader can derive the
			// same key again.
			AlgorithmIdentifier alg2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC,pp2);
			EncryptedData encrypted_data = new EncryptedData(PKCSObjectIdentifiers.data,alg2,new DEROctetString(cipher2));
			ci= new ContentInfo(PKCSObjectIdentifiers.encryptedData,encrypted_data);
			authenticatedSafe[0] = ci;
			for (int j = 0; j < total; j++) {
				//vkey为私钥
				byte[] key = (byte[])vkeys.get(j);
				if(key == null || key.length == 0){
					continue;
				}
				//检查私钥是否为PEM格式，是则解码
				byte[] pemkey = MiscTools.checkPEM(key);
		    	if(pemkey != null){
		    		key = base64.decode(pemkey);
		    	}

				// The key bytes must parse as one DER object. A parse failure is reported as code
				// 1202.
				bIn = new ByteArrayInputStream(key);
				asn1in = new ASN1InputStream(bIn);
				try{
				    inobj = asn1in.readObject();
				}catch(IOException e){
					throw new PKCS12Exception(1202,"the privatekey is not of format pkcs1");
				}
				bIn.close();
			    bIn = null;
				DERNull dnull = new DERNull();
				// Every key is labelled rsaEncryption with NULL parameters, so the input is
				// expected to be an RSA PKCS#1 private key structure.
				AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,dnull);
				PrivateKeyInfo vkey = new PrivateKeyInfo(alg,inobj);
				// The reset discards the certificate SafeContents encoded earlier, so plainkey
				// holds only this PrivateKeyInfo.
				bOut.reset();
				derOut.writeObject(vkey);
				byte[] plainkey = bOut.toByteArray();
				// A 192-bit key for three-key triple DES. It is derived again for each key but
				// comes out the same each time, since the password, salt and count do not change.
				params = generateKey(password.toCharArray(),salt,iCount,192);
				byte[] cipher = encrypt(plainkey,params,true);
				if(cipher == null){
					throw new PKCS12Exception(1203,"encrypt error");
				}
				PKCS12PBEParams pp = new PKCS12PBEParams(salt,iCount);
				AlgorithmIdentifier encalg = new AlgorithmIdentifier(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,pp);
				EncryptedPrivateKeyInfo evkey = new EncryptedPrivateKeyInfo(encalg,cipher);
				DEREncodableVector attrs = new DEREncodableVector();
				//hexvalue表示localKeyID
				DEROctetString keyid = new DEROctetString(Integer.toHexString(j).getBytes());
				DEREncodableVector localkeyidseq = new DEREncodableVector();
				localkeyidseq.add(keyid);
				DERSet set = new DERSet(localkeyidseq);
				localkeyidseq = null;
				Attribute attri1 = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,set);
				attrs.add(attri1);
				//上面得到的evkey是EncryptedPrivateKeyInfo格式的，需要解成DERObject格式，用evkey.getDERObject()即可
				DERSet set1 = new DERSet(attrs);
				safebag = new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,evkey.getDERObject(),set1);
				keynode.add(safebag);
			}
			// The key bags are already shrouded one by one, so their SafeContents goes into a
			// plain data ContentInfo rather than an encrypted one.
			bOut.reset();
			derOut.writeObject(new DERSequence(keynode));
			byte[] safebagder = bOut.toByteArray();
			ci = new ContentInfo(PKCSObjectIdentifiers.data,new DEROctetString(safebagder));
			authenticatedSafe[1] = ci;
			AuthenticatedSafe safe = new AuthenticatedSafe(authenticatedSafe);
			bOut.reset();
			derOut.writeObject(safe);
			byte[] xder = bOut.toByteArray();
			ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,new DEROctetString(xder));
			// Uses the MAC variant of the same derivation, with the same salt and count, to get a
			// 160-bit key for HMAC-SHA1. MacData stores the salt and count so the MAC can be
			// checked.
			CipherParameters param = generateMacKey(password.toCharArray(),salt,iCount,160);
			HMac hmac = new HMac(new SHA1Digest());
			byte[] resBuf = new byte[hmac.getMacSize()];
			hmac.init(param);
			// The MAC covers exactly xder, the same bytes wrapped in the outer ContentInfo, so
			// they must not be re-encoded in between.
			hmac.update(xder,0,xder.length);
			hmac.doFinal(resBuf,0);
			DigestInfo digestinfo = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),resBuf);
			MacData macdata = new MacData(digestinfo,salt,iCount);
			Pfx pfxObj = new Pfx(contentInfo,macdata);
			bOut.reset();
			derOut.writeObject(pfxObj);
			plain = bOut.toByteArray();
			// With pem set, only the Base64 text of the DER PFX is returned, with no header or
			// footer lines.
			if(pem){
				return base64.encode(plain);
			}
		}catch(IOException e){
			// Any I/O failure while encoding maps to code 1204.
			throw new PKCS12Exception(1204,"encode error");
		}
		return plain;
	}
	/**
	 * Derives a cipher key and IV by the PKCS#12 scheme over SHA-1. keysize is in bits, and the IV
	 * is always 64 bits, which matches the 8-byte block of both RC2 and DES-ede.
	 */
	private CipherParameters generateKey(char[] password, byte[] salt, int iCount, int keysize) {
		PBEParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password),salt,iCount);
		return generator.generateDerivedParameters(keysize,64);
	}
	/**
	 * Same derivation, but it yields only a MAC key of keysize bits and no IV.
	 */
	private CipherParameters generateMacKey(char[] password, byte[] salt, int iCount, int keysize) {
		PBEParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password),salt,iCount);
		return generator.generateDerivedMacParameters(keysize);
	}
	/**
	 * Encrypts in CBC mode, with padding added by PaddedBufferedBlockCipher. The output buffer is
	 * sized for the padded length: for example, 20 input bytes give 24 with the 8-byte block.
	 */
	private byte[] encrypt(byte[] data, CipherParameters params, boolean tripledes) {
		BufferedBlockCipher cipher = null;
		if(tripledes){
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
		}else{
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RC2Engine()));
		}
		cipher.init(true,params);
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data,0,data.length,out,0);
		try{
		    cipher.doFinal(out,len);
		}catch(Exception e){
			return null;
		}
	    return out;
	}
	/**
	 * Mirror of encrypt in decryption mode. It returns null when the final block fails, for
	 * example on bad padding.
	 */
	private byte[] decrypt(byte[] data, CipherParameters params, boolean tripledes) {
		BufferedBlockCipher cipher = null;
		if(tripledes){
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
		}else{
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RC2Engine()));
		}
		cipher.init(false,params);
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data,0,data.length,out,0);
		try{
		    cipher.doFinal(out,len);
		}catch(Exception e){
			return null;
		}
	    return out;
	}

	/**
	 * Demo: builds a PFX from two certificate and key pairs read from files, protects it with a
	 * fixed password and writes the result to a file.
	 */
	public static void main(String[] args) {
		byte[] cert = MiscTools.readfile("F:\\alice\\基础组工作\\\u57F9\u8BAD\u6559\u7A0B\\演示数据\\cert\\democert.der");
		byte[] key = MiscTools.readfile("F:\\alice\\基础组工作\\\u57F9\u8BAD\u6559\u7A0B\\演示数据\\cert\\demokey.der");
		byte[] cert1 = MiscTools.readfile("F:\\alice\\基础组工作\\\u57F9\u8BAD\u6559\u7A0B\\演示数据\\cert\\bobcert.pem");
		byte[] key1 = MiscTools.readfile("F:\\alice\\基础组工作\\\u57F9\u8BAD\u6559\u7A0B\\演示数据\\cert\\bobkey.der");
		MiscTools.readfile("F:\\alice\\基础组工作\\\u57F9\u8BAD\u6559\u7A0B\\演示数据\\cert\\demo.p12");
		try{
			PKCS12 test = new PKCS12();
			test.addCertAndVkey(cert, key,"alice");
			test.addCertAndVkey(cert1, key1,"bob");
			byte[] pfx  = test.makepfx("123",false);
			MiscTools.writefile("F:\\alice\\基础组工作\\\u57F9\u8BAD\u6559\u7A0B\\演示数据\\cert\\demo.p12", pfx);
		}catch(Exception e){
			e.printStackTrace();
			System.out.print("ewrwere");
		}
	}
}
