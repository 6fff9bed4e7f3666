/*
 * Encrypts and decrypts byte data with a 128-bit IDEA block cipher in ECB mode, and wraps it in an
 * RSA digital envelope using BouncyCastle. Callers pass a password or key bytes; the key is
 * digested to 16 bytes, and the data is cut into chunks of up to MAX_BLOCK_LEN bytes tagged FIRST,
 * MID, LAST or ONLY. Only LAST and ONLY chunks get marker padding, so each call must tag chunks in
 * the same order the splitter produces them. Every chunk goes through the key schedule and cip one
 * 8-byte block at a time, and the results are concatenated. Sealing encrypts the data under a
 * random session key and RSA-encrypts that key; opening reverses both steps.
 */
package ccit.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Keeps no instance state, so one object can serve any number of calls; failures in the cipher
 * paths come back as null rather than exceptions.
 */
public class Encrypt {

	/**
	 * Modulus 2^16+1 used by inv; mul gets the same modulus through its low/high split.
	 */
	final private static int maxim = 65537;  // a prime

	/**
	 * Second header word written by enc_message_da for LAST and ONLY chunks.
	 */
	final private static char ENC_MSG_LAST_ECB = 's';
	
	/////////// encrypt & decrypt related //////////////
	final private static int	FIRST	= 1;
	/**
	 * MID together with FIRST, LAST and ONLY names a chunk's position in a message; only LAST and
	 * ONLY chunks carry padding.
	 */
	final private static int	MID		= 2;
	final private static int	LAST	= 3;
	final private static int	ONLY	= 4;
	
	final private static int MAX_TEXT_LEN	= 2048;
	/**
	 * Chunk size in bytes (4096) and a multiple of the 8-byte block; FIRST and MID chunks must be
	 * exactly this long.
	 */
	final private static int MAX_BLOCK_LEN	= 2*MAX_TEXT_LEN; 
	
	final private static int OPEN  = 1;
	/**
	 * Mode values for EnvelopProc: SEAL builds an envelope with a public key, OPEN unwraps it with
	 * a private key.
	 */
	final private static int SEAL  = 0;	
	
	/**
	 * Turns the password into key bytes first; decrypt(byte[],byte[]) then digests those bytes
	 * again, so the cipher key is always 16 bytes.
	 */
	public byte[] decrypt(String password,byte[] indata){
		byte[] key=CreateKeyFromPassword(password);
		return decrypt(key,indata);		
	}
	
	
	protected byte[] decrypt(String password,String indata){
		// getBytes() uses the platform default charset, so the same string can give different
		// bytes on differently configured machines.
		return decrypt(password,indata.getBytes());		
	}
	
	protected byte[] encrypt(String password,byte[] indata){
		byte[] key=CreateKeyFromPassword(password);
		return encrypt(key,indata);		
	}
	
	protected byte[] encrypt(String password,String indata){
		return encrypt(password,indata.getBytes());		
	}
	
	/**
	 * Packs byte pairs big-endian into 16-bit chars, e.g. {0x12,0x34} gives 0x1234; a trailing odd
	 * byte is dropped because j is length/2.
	 */
	private char[] idea_uchar_to_ushort(byte[] indata)  {
		int i, j = 0,k = 0;
		char t1, t2;
		j = indata.length/2;
		char[] outdata = new char[j];
		for (i=0; i<j; i++) {
			t1 = (char)(indata[k] << 8);
			t2 = (char)indata[k+1];
			// Clears the sign extension that the byte-to-char cast gives negative bytes, e.g. 0xFF
			// would otherwise become 0xFFFF.
			t2 &= 0x00ff;
			outdata[i] = (char)(t1+t2);
			k+=2;
		}
		return outdata;
	}

	/**
	 * Inverse of idea_uchar_to_ushort: each char becomes its high byte (value/256) followed by its
	 * low byte.
	 */
	private byte[] idea_ushort_to_uchar(char[] indata)  {
		int i, j = indata.length,k = 0;
		byte[] outdata = new byte[j*2];

		for (i = 0; i<j; i++) {
			outdata[k++] = (byte)(indata[i]/256);
			outdata[k++] =(byte)indata[i];
		}
		return outdata;
	}


	/**
	 * Expands a 16-byte key into 56 subkey words (112 bytes); cip uses the first 52 of them.
	 */
	private byte[] gen_i_enckey(byte[] inkey)
	{
	  int i,k=0;
	  char[] t_inkey = new char[8];
	  char[]  t_enckey = new char[8*7];

	  // Any key not exactly 16 bytes yields null.
	  if (inkey.length != 16) return null;
	  t_inkey = idea_uchar_to_ushort(inkey);

	  for ( i = 0 ; i < 8 ; i++ ) {
		t_enckey[k++] = t_inkey[i];
	  }

	  for ( i = 0 ; i < 6 ; i++ ) {
		// Each new word takes the low 7 bits of one word and the top 9 of the next, so every group
		// of 8 is the previous 128-bit key rotated left by 25 bits.
		t_enckey[k++] = (char)(t_enckey[i*8+1] << 9 | t_enckey[i*8+2] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+2] << 9 | t_enckey[i*8+3] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+3] << 9 | t_enckey[i*8+4] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+4] << 9 | t_enckey[i*8+5] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+5] << 9 | t_enckey[i*8+6] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+6] << 9 | t_enckey[i*8+7] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+7] << 9 | t_enckey[i*8+0] >> 7);
		t_enckey[k++] = (char)(t_enckey[i*8+0] << 9 | t_enckey[i*8+1] >> 7);
	  }
	  return idea_ushort_to_uchar(t_enckey);
	}

  /* multiplicative inverse modulo 65537 (extended Euclid) */
  private char inv(char xin)
  {
	  int b1,b2,q,t;
	  int r,n1,n2;

	  if ( xin == 0 )
		b2 = 0;
	  else
	  {
		// Extended Euclid on (65537, xin); b2 tracks the coefficient of xin, e.g. xin=2: q=32768
		// gives b2=-32768, which is normalised to 32769, and 2*32769 mod 65537 = 1. An input of 0
		// returns 0, which stands for 65536, its own inverse.
		n1 = maxim; n2 = xin; b2 = 1; b1 = 0;
		do
		{
		  r = (n1 % n2); q = n1 / n2;
		  if ( r == 0 )
		  { if ( b2 < 0 ) b2=maxim+b2; }
		  else
		  { n1 = n2; n2 = r; t = b2; b2 = b1 - q*b2; b1 = t; }
		} while ( r != 0 );
	  }
	  return (char)b2;
  }

  /**
   * Builds the 52-word decryption schedule from an encryption schedule: groups are read from the
   * last round backward, multiplicative keys are inverted with inv and additive keys negated mod
   * 2^16.
   */
  private byte[] gen_i_deckey(byte[] enckey)
  {
	char i, k = 0;
	char[] t_enckey = new char[8*8];
	char[] t_deckey = new char[8*6+4];
	t_enckey = idea_uchar_to_ushort(enckey);

	 // First group: output-transform words 48..51 plus the last round's two multiply-add words 46
	 // and 47.
	 t_deckey[k++] = this.inv(t_enckey[48+0]);
	 t_deckey[k++] = (char)(0-(t_enckey[48+1]));
	 t_deckey[k++] = (char)(0-(t_enckey[48+2]));
	 t_deckey[k++] = this.inv(t_enckey[48+3]);
	 t_deckey[k++] = t_enckey[48-2];
	 t_deckey[k++] = t_enckey[48-1];
	for (i = 0; i < 6; ++i) {
		// For inner rounds the two additive words are swapped (index 4 before 3); this matches the
		// x2/x3 swap at the end of each round in cip.
		t_deckey[k++] = this.inv(t_enckey[40-6*i+2]);
		t_deckey[k++] = (char)(0-(t_enckey[40-6*i+4]));
		t_deckey[k++] = (char)(0-(t_enckey[40-6*i+3]));
		t_deckey[k++] = this.inv(t_enckey[40-6*i+5]);
		t_deckey[k++] = t_enckey[40-6*i+0];
		t_deckey[k++] = t_enckey[40-6*i+1];
	}
	t_deckey[k++] = this.inv(t_enckey[ 0+6]);
	t_deckey[k++] = (char)(0-(t_enckey[ 0+8]));
	t_deckey[k++] = (char)(0-(t_enckey[ 0+7]));
	t_deckey[k++] = this.inv(t_enckey[ 0+9]);
	t_deckey[k++] = t_enckey[ 0+4];
	t_deckey[k++] = t_enckey[ 0+5];
	// The final four words undo the first round's input words 0..3 and become the output
	// transform.
	t_deckey[k++] = this.inv(t_enckey[0  +0]);
	t_deckey[k++] = (char)(0-(t_enckey[  0+1]));
	t_deckey[k++] = (char)(0-(t_enckey[  0+2]));
	t_deckey[k++] = this.inv(t_enckey[  0+3]);

	return idea_ushort_to_uchar(t_deckey);
  }

 
  /**
   * Drops the first start elements; start<=0 returns the same array, not a copy, and start at or
   * past the end returns null.
   */
  private byte[] subset(byte[] indata,int start){
  	  if (start<=0) return indata;
  	  if (start>=indata.length) return null;
  	  byte[] outdata=new byte[indata.length-start];
  	  for(int i=start;i<indata.length;i++){
  		  outdata[i-start]=indata[i];
  	  }
  	  return outdata;
    }
  
  private char[] subset(char[] indata,int start){
	  if (start<=0) return indata;
	  if (start>=indata.length) return null;
	  char[] outdata=new char[indata.length-start];
	  for(int i=start;i<indata.length;i++){
		  outdata[i-start]=indata[i];
	  }
	  return outdata;
  }
  
  /**
   * Copies length elements starting at start; a range past the end of indata throws
   * ArrayIndexOutOfBoundsException.
   */
  protected byte[] subset(byte[] indata,int start,int length){
	  byte[] outdata=new byte[length];
	  for(int i=start;i<start+length;i++){
		  outdata[i-start]=indata[i];
	  }	 
	  return outdata;
  }

  
  /**
   * A null on either side returns the other array itself; otherwise the result is a new
   * concatenated array.
   */
  private byte[] append(byte[] data1,byte[] data2){
	  if(data1==null) return data2;
	  if(data2==null) return data1;
	  byte[] outdata=new byte[data1.length+data2.length];	 
	  for(int i=0;i<data1.length;i++){
		  outdata[i]=data1[i];
	  }
	  for(int i=0;i<data2.length;i++){
		  outdata[data1.length+i]=data2[i];
	  }
	  return outdata;
  }
  
  /* IDEA multiplication modulo 2^16+1, where 0 stands for 2^16 */
  private  char mul(char a, char b)
  {
	  char x;
	  x = 1;

	  // 0 stands for 2^16, which is -1 mod 65537, so 0*b gives 1-b, e.g. b=1 gives 0, meaning
	  // 65536; both zero gives 1.
	  if (a != 0) {
		if (b != 0) {
		  /* b is not 0 so do the modular multiply */
		  int lx = a;
		  // The product can exceed int range, but only its low 32 bits are used, so the wrap does
		  // no harm. For example 256*256=65536 splits into low=0 and high=1; 0-1 becomes 65535 and
		  // the correction gives 0, meaning 65536.
		  lx *= b;
		  char low  = (char)(lx);
		  char high = (char)(lx>>16);
		  x = (char)(low - high);
		    
		  // low-high is the product mod 65537; when low<high the 16-bit subtraction wrapped, and
		  // adding 1 corrects for 2^16 being -1 mod 65537.
		  if (low < high)
			x++;
		  return x;
		} else                 /* a is not zero b is 0 */
		  return (char)(1-a);
	  } else                   /* a is 0 b is not */
		return (char)(1-b);
  } /* end of mul */

	  
	  /**
	   * Runs one 8-byte block through 8 rounds and an output transform; it encrypts or decrypts
	   * depending on which schedule is passed as key.
	   */
	  private  byte[] cip(byte[] indata, byte[] key)				// IDEA  a block
	  {
	  int i;
	  char[] t_indata = null, t_outdata = new char[4], t_key = null, p = null;
	  char x1, x2, x3, x4, x5, t1, t2;

	  // Only the first 8 bytes of indata are read; callers move forward by slicing the array.
	  t_indata = idea_uchar_to_ushort(subset(indata, 0, 8));
	  t_key = idea_uchar_to_ushort(key);
	  p = t_key;

	  x1 = t_indata[0]; x2 = t_indata[1]; x3 = t_indata[2]; x4 = t_indata[3];

	  // Each round uses 6 subkey words; round 8 ends on word 47.
	  for (i = 0; i < 8; ++i) {
		x1 = mul(x1,p[0]);
		x2 += p[1];
		x3 += p[2];
		x4 = mul(x4,p[3]);

		x5 = (char)(x1 ^ x3);
		t2 = mul(x5, p[4]);

		t1 = (char)(t2+(x2 ^ x4));
		t1 = mul(t1, p[5]) ;

		t2 = (char)(t1+t2);

		x1 ^= t1; x4 ^= t2; t2 ^= x2;

		x2 = (char)(x3^t1); x3 = t2;
		// Advances the subkey pointer by one round; after the loop p begins at word 48 for the
		// output transform.
		p=this.subset(p, 6);
	  }

	  // x3 and x2 are written in swapped positions to undo the swap made by the last round.
	  t_outdata[0] = mul(x1, p[0]); t_outdata[1] = (char)(x3+p[1]);
	  t_outdata[2] = (char)(x2+p[2]); t_outdata[3] = mul(x4, p[3]);

	  return idea_ushort_to_uchar(t_outdata);
	  }

	  /**
	   * Derives both schedules from the 16-byte key and decrypts indata_blk consecutive 8-byte
	   * blocks, concatenating the results.
	   */
	  private  byte[] ecb_decry_proc(byte[] indata,int indata_blk,byte[] key)
	  {
	  int i;
	  byte[] t_deckey, t_enckey, inp, t_outp, outp = null;

	  t_enckey = gen_i_enckey(key);
	  t_deckey = gen_i_deckey(t_enckey);

	  inp = indata;

	  for (i = 0; i < indata_blk; i++) {
		t_outp = cip(inp, t_deckey);
		// Slices off the processed block; on the final pass this returns null, but the loop ends
		// before it is read.
		inp=subset(inp,8);
		outp = append(outp, t_outp);
	  }
	  return outp;
	  }

	  /**
	   * Checks chunk sizes before decrypting: a length that is not a multiple of 8, a FIRST/MID
	   * chunk not exactly 4096 bytes, or a LAST/ONLY chunk over 4096 bytes all return null.
	   */
	  private byte[] Dec_Message_DA(int status,byte[] cipher,byte[] key)
	  {
		if (cipher.length%8 !=0) return null;
		if ((status==MID || status==FIRST) 
	      && cipher.length!=MAX_BLOCK_LEN)
				return  null;
	    if ((status==LAST || status==ONLY)
	      && cipher.length>MAX_BLOCK_LEN)
				return  null;
		else
		return dec_message_da(status, cipher, key);
	  }

	
	  
	  /**
	   * The key can be any length; the digest from digestWithMD5 becomes the 16-byte cipher key,
	   * and null from it is passed straight back.
	   */
	  protected byte[] decrypt(byte[] key,byte[] indata){
		  byte[] md=Digest.digestWithMD5(key);
		  if(md==null) return null;
		  return CSP_DADecrypt(indata,md);		  
	  };
	  
	  protected byte[] encrypt(byte[] key,byte[] indata){
		  byte[] md=Digest.digestWithMD5(key);
		  if(md==null) return null;
		  return CSP_DAEncrypt(indata,md);		  
	  };
	  
	  /**
	   * Hashes the password bytes followed by 8 salt bytes, then hashes the result again
	   * iteration-1 times; salt must have at least 8 bytes.
	   */
	  private   byte[] Create_PKCS5_PasswordKey (int algorithm,
		 String password, byte[] salt,int iteration)
	  {
	  
	  
	  int  i=0, j;
	  byte[] p=null,ppt=null,p1=null,t=null;
	  int pLen= password.length() + 8;

	  // Rejects passwords longer than 1016 characters.
	  if (pLen > 1024) return null;

	  p = new byte[pLen];

	  // Keeps only the low 8 bits of each char, so characters outside Latin-1 lose information.
	  for(i=0;i<password.length();++i) p[i] = (byte)password.charAt(i);
	  for (j = 0; j < 8; ++j)  p[i+j] = salt[j];	  

	   ppt=Digest.digest(p, algorithm);
	  if(ppt==null) return null;
	  t=ppt;
	  // t always holds the newest digest; with iteration 3 this loop runs twice, so three digests
	  // in all.
	  for  (j=iteration;j>1;--j) {
		  ppt = Digest.digest(t, algorithm);
		  if(ppt==null) return  null;
		  p1=t;
		  t=ppt;
		  ppt=p1;		  
	  }
		return t;	  
	  }


	  /**
	   * The salt comes from the password itself, so a given password always gives the same key.
	   */
	  protected byte[] CreateKeyFromPassword(String password){
		  int algorithm=2;
		  int iteration=3;
			byte[] salt = Digest.digestWithMD5(password);
			if(salt==null) return null;
		    return Create_PKCS5_PasswordKey(algorithm,password,salt,iteration);
	    }
	  /**
	   * Reads the whole file into a buffer sized by File.length; any exception returns null.
	   */
	  private  byte[] readfile(String filename){
		  File keyfile = new File(filename);
		  byte[] keybuff = new byte[(int)keyfile.length()];
		  try{
			  FileInputStream keyindata= new FileInputStream(keyfile);
			  keyindata.read(keybuff);
			  keyindata.close();
			  return keybuff;  
		  }catch(Exception e){
			  return null;
		  }
		  
	  }
	  /**
	   * Overwrites the file with data; returns false on any exception.
	   */
	  private boolean writefile(String filename,byte[] data){
		  File keyfile = new File(filename);
		  try{
			  FileOutputStream keyindata= new FileOutputStream(keyfile);
			  keyindata.write(data);
			  keyindata.close();
			  return true;  
		  }catch(Exception e){
			  return false;
		  }		  
	  }
	  
	  /**
	   * Encrypts indata_blk consecutive 8-byte blocks under the expanded 16-byte key and
	   * concatenates the output.
	   */
	  private  byte[] ecb_encry_proc(byte[] indata,int indata_blk,byte[] key)
	  {
	  int i;
	  byte[] g_tempenkey,  inp, t_outp, outp = null;

	  g_tempenkey = gen_i_enckey(key);
	  inp = indata;

	  for (i = 0; i < indata_blk; i++) {
		t_outp = cip(inp, g_tempenkey);
	inp=subset(inp,8);
	outp=append(outp,t_outp);
	  }

	  return outp;
	  }

	  /**
	   * Decrypts one chunk; FIRST and MID are returned whole, while LAST and ONLY have their
	   * padding removed.
	   */
	  protected byte[] dec_message_da( int status, byte[] cipher,byte[] key)
	  {
	  int  i;
	  int  tail_posi;
	  byte[]  inbuf,outdata;
	  switch(status){
	  		case FIRST:
	  		  	if(cipher.length!=MAX_BLOCK_LEN) return null;
	  		  	else return ecb_decry_proc(cipher,MAX_BLOCK_LEN/8,key);
	  		case MID:
				if(cipher.length!=MAX_BLOCK_LEN) return null;
				else return ecb_decry_proc(cipher,MAX_BLOCK_LEN/8,key);
			case LAST:
				if(cipher.length>MAX_BLOCK_LEN) return null;
				else {
					inbuf=ecb_decry_proc(cipher,cipher.length/8,key);
					   // Scans back from the last byte for the 0x01 marker, checking at most 8
					   // positions; no marker in that range returns null.
					   i = 0; tail_posi = cipher.length-1;
					    byte[] p=inbuf;
						// search backwards for the padding marker byte
						while (p[tail_posi] != 1)
						{
									   ++i; tail_posi--;
									   if (i >= 8) return null;
						}
					    // The marker's index equals the plaintext length, e.g. 8 decrypted bytes
					    // p0..p4,1,0,0 give tail_posi 5 and five output bytes.
					    outdata=new byte[tail_posi];
						for(i=0;i<tail_posi;i++){
							outdata[i]=inbuf[i];
						}
					  	return outdata;
				}
			case ONLY:
				if(cipher.length>MAX_BLOCK_LEN) return null;
				else {
					inbuf=ecb_decry_proc(cipher,cipher.length/8,key);
					i = 0; tail_posi = cipher.length-1;
					byte[] p=inbuf;
					while (p[tail_posi] != 1)
					{
								   ++i; tail_posi--;
								   if (i >= 8) return null;
					}
					outdata=new byte[tail_posi];
					for(i=0;i<tail_posi;i++){
						outdata[i]=inbuf[i];
					}
				  	return outdata;
				}
	  	   default :
	  		   	return null;
	  }
	  	
	  }

	  /**
	   * Encrypts one chunk; FIRST and MID must be exactly 4096 bytes and produce the same length,
	   * while LAST and ONLY get 1 to 8 padding bytes.
	   */
	  protected  byte[] enc_message_da( int status, byte[] plain, byte[] key)
	  {
		  int plain_size=plain.length;
		    int i,pad_bytes,pad_zero_no,tail_bytes,	 first_sndword,len;
		   byte[] last8bytes;
		    char[] inbuf,word_point,t_inbuf;
		    
		    switch(status){
	  			case FIRST:
	  			case MID:
	  				if(plain_size==MAX_BLOCK_LEN) return ecb_encry_proc(plain,MAX_BLOCK_LEN/8,key);
	  				else return null;
	  			case LAST:
	  			case ONLY:
	  			if(plain_size>MAX_BLOCK_LEN) return null;
	  			// Pads to the next multiple of 8, with a full 8 bytes when the length already is
	  			// one: n=5 gives pad_bytes 3, n=8 gives 8.
	  			pad_bytes=8-plain.length%8;
	  			pad_zero_no=pad_bytes-1;
	  			tail_bytes=plain.length;
	  			first_sndword=tail_bytes>>1;
	  			len=2+first_sndword;
	  			len+=(pad_bytes+1)>>1;
	  			inbuf=new char[len];	  			
	  			// Word count of the header plus the padded data; after the header is removed,
	  			// (inbuf[0]-1)/4 is the block count, e.g. n=5: 1+(5+3)/2=5 gives 1 block.
	  			inbuf[0]=(char)(1+((tail_bytes+pad_bytes)>>1));
				inbuf[1]=ENC_MSG_LAST_ECB;
				word_point=idea_uchar_to_ushort(plain);
				for (i = 0; i < first_sndword; i++) {
				inbuf[i+2] = word_point[i];
				}
				// pad with a marker byte 1 followed by zeros
				last8bytes=null;
				// With an odd length the last plain byte has no partner in word_point, so it heads
				// the padding buffer, e.g. n=5 gives {p4,1,0,0}.
				if ((tail_bytes % 2) == 1) {
			      last8bytes= new byte[pad_zero_no+2];
				 last8bytes[0] =plain[plain_size-1];
				  last8bytes[1] = 1;
				  for (i = 0; i < pad_zero_no; i++) last8bytes[i+2] = 0;
				} else {
					last8bytes= new byte[pad_zero_no+1];
			      last8bytes[0] = 1;
			      for (i = 0; i < pad_zero_no; i++) last8bytes[i+1] = 0;
				}
				word_point=idea_uchar_to_ushort(last8bytes);
				for (i = 0; i < ((pad_bytes+1)>>1); i++) {
				inbuf[i+2+first_sndword] = word_point[i];
				}
				// Strips the two header words, so only data and padding are encrypted.
				t_inbuf=subset(inbuf,2);
				return ecb_encry_proc(idea_ushort_to_uchar(t_inbuf), (inbuf[0]-1)/4, key);
				default:
					return null;
			}
	  }


	  /**
	   * Applies the same size checks as Dec_Message_DA before encrypting one chunk.
	   */
	  private byte[] Enc_Message_DA( int status, byte[] plain, byte[] key)
	  {
	    if ((status==MID  || status==FIRST)
	      && plain.length!=MAX_BLOCK_LEN)
				return  null;
	    if ((status==LAST || status==ONLY )
	      && plain.length>MAX_BLOCK_LEN)
				return  null;
		else 
	  
		return enc_message_da(status, plain, key);
	  }

	  /**
	   * Splits the ciphertext into one FIRST chunk of 4096 bytes, MID chunks while more than 4096
	   * remain, and a LAST chunk for the rest; a null from any chunk returns null.
	   */
	  private byte[] CSP_DADecrypt(byte[] input, byte[] key )
	  {
		int bytes_left,  bytes_over;
		bytes_left = input.length;
		bytes_over = 0;
		byte[]  t_output=null, t_input=null, output = null ;

		// Input of up to 4096 bytes is treated as a single padded ONLY chunk.
		if (input.length<=MAX_BLOCK_LEN) return Dec_Message_DA(ONLY, input, key);
		else try{

				t_input = subset(input, bytes_over, MAX_BLOCK_LEN);
				t_output=Dec_Message_DA(FIRST, t_input, key);
	   			if(t_output==null) return  null;
	   			bytes_left -= MAX_BLOCK_LEN; bytes_over+=MAX_BLOCK_LEN;

	   			output = append(output, t_output);
	   			while ( bytes_left > MAX_BLOCK_LEN)
	   					{
	   				   		t_input = subset(input, bytes_over, MAX_BLOCK_LEN);
	   				   		t_output= Dec_Message_DA(MID, t_input, key);
	   				   		if(t_output==null) return  null;
	   				   		bytes_left -= MAX_BLOCK_LEN; bytes_over+= MAX_BLOCK_LEN;
	   				   		output = append(output, t_output);
	   				   	}

	   			// The remaining bytes, which number between 1 and 4096, form the LAST chunk.
	   			t_input = subset(input, bytes_over, bytes_left);
	   			t_output= Dec_Message_DA(LAST, t_input, key);
	   			if(t_output==null) return  null;

	   			output = append(output, t_output);
	   			return output;

	   	}

	    finally
	   		{
	    }

	  }

	  /**
	   * Mirrors CSP_DADecrypt: 10000 bytes become FIRST 4096, MID 4096 and LAST 1808, which pads
	   * to 1816 bytes for 10008 in total.
	   */
	  private byte[] CSP_DAEncrypt(byte[] input,byte[] key)
	  {
		// Requires the 16-byte key that the IDEA key schedule expects.
		if(key.length!=16) return null;
		int bytes_left,  bytes_over;
		bytes_left = input.length;
		bytes_over = 0;
		byte[]  t_output=null, t_input=null, output = null;

		if (input.length<=MAX_BLOCK_LEN) return  Enc_Message_DA(ONLY, input, key);
		else try{
			t_input = subset(input, bytes_over, MAX_BLOCK_LEN);
			t_output=Enc_Message_DA(FIRST, t_input, key);
				if(t_output==null) return  null;
				bytes_left -= MAX_BLOCK_LEN; bytes_over+=MAX_BLOCK_LEN;
	
				output = append(output, t_output);
				while ( bytes_left > MAX_BLOCK_LEN)
						{
						   		t_input = subset(input, bytes_over, MAX_BLOCK_LEN);
						   		t_output= Enc_Message_DA(MID, t_input, key);
						   		if(t_output==null) return  null;
						   		bytes_left -= MAX_BLOCK_LEN; bytes_over+= MAX_BLOCK_LEN;
						   		output = append(output, t_output);
						   	}
	
				t_input = subset(input, bytes_over, bytes_left);
				t_output= Enc_Message_DA(LAST, t_input, key);
				if(t_output==null) return  null;
	
				output = append(output, t_output);
				return  output;
	
				}
	
			finally
				{
				}

	  }
	
	  /**
	   * Hashes 100 SecureRandom bytes into a one-time session key for EnvelopProc.
	   */
	  private byte[] createRandomKey(){
		  byte[] randombytes = new byte[100];
		  Random rad = new SecureRandom();
		  rad.nextBytes(randombytes);
		  return Digest.digestWithMD5(randombytes);
	  }
	  
	/**
	 * SEAL expects keyder to be a DER sequence that starts with modulus and public exponent; OPEN
	 * expects a sequence holding the RSA private key fields at positions 1 to 8. Any exception
	 * prints a stack trace and returns null.
	 */
	protected byte[] EnvelopProc(byte[] keyder,int openORseal,byte[] indata){
	
		DEREncodableVector asnseq=new DEREncodableVector();
		try{
			
		if (openORseal==SEAL){//seal
			ByteArrayInputStream bIn = new ByteArrayInputStream(keyder);
			ASN1InputStream ais=new ASN1InputStream(bIn);
			DERObject dobj=ais.readObject();
			ASN1Sequence ass=(ASN1Sequence)dobj;
			bIn.close();
			bIn=null;
			DERInteger dermod =DERInteger.getInstance(ass.getObjectAt(0));
			BigInteger mod=dermod.getValue();
			DERInteger derexp=DERInteger.getInstance(ass.getObjectAt(1));
			BigInteger exp=derexp.getValue();
			
			byte[] rankey=createRandomKey();
			RSAKeyParameters pubParameters = new RSAKeyParameters(false,mod,exp);
			AsymmetricBlockCipher eng = new RSAEngine(); 
			eng = new PKCS1Encoding(eng);
			eng.init(true, pubParameters); 
			// RSA with PKCS#1 v1.5 padding encrypts the session key; the data itself is encrypted
			// under that key through encrypt(byte[],byte[]).
			byte[] enckey=eng.processBlock(rankey, 0, rankey.length);
			byte[] encdata=this.encrypt(rankey,indata);
			byte[] alg={73,68,69,65,45,82,83,65};
			DERInteger verobj=new DERInteger(1);
			asnseq.add(verobj);
			DERUnknownTag algobj=new DERUnknownTag(7,alg);
			asnseq.add(algobj);
			DEROctetString asnkey=new DEROctetString(enckey);
			asnseq.add(asnkey);
			DEROctetString asndat=new DEROctetString(encdata);
			asnseq.add(asndat);
			// Envelope layout: version INTEGER 1, the algorithm bytes under tag 7, the
			// RSA-encrypted key and the ciphertext; OPEN reads only positions 2 and 3.
			DERSequence derseq=new DERSequence(asnseq);
			DERBitString envcon=new DERBitString(derseq);
		
			// getBytes on a bit string built from the sequence returns the sequence's DER
			// encoding, which OPEN parses back as an ASN1Sequence.
			return envcon.getBytes();
		}else if(openORseal==OPEN){//open
			ByteArrayInputStream bIn=new ByteArrayInputStream(keyder);
			ASN1InputStream encais=new ASN1InputStream(bIn);
			DERObject encdobj=encais.readObject();
			ASN1Sequence encass=(ASN1Sequence)encdobj;
			// Position 0 of the private key sequence is skipped; positions 1 to 8 are modulus,
			// public and private exponents, both primes, both CRT exponents and the CRT
			// coefficient.
			DERInteger encdermod =DERInteger.getInstance(encass.getObjectAt(1));
			BigInteger mod=encdermod.getValue();
			DERInteger encderexp=DERInteger.getInstance(encass.getObjectAt(2));
			BigInteger pubexp=encderexp.getValue();
			BigInteger priexp=DERInteger.getInstance(encass.getObjectAt(3)).getValue();
			BigInteger primeP=DERInteger.getInstance(encass.getObjectAt(4)).getValue();
			BigInteger primeQ=DERInteger.getInstance(encass.getObjectAt(5)).getValue();
			BigInteger DP=DERInteger.getInstance(encass.getObjectAt(6)).getValue();
			BigInteger DQ=DERInteger.getInstance(encass.getObjectAt(7)).getValue();
			BigInteger QmodP=DERInteger.getInstance(encass.getObjectAt(8)).getValue();
			bIn.close();
			bIn=null;
			bIn =new ByteArrayInputStream(indata);
			ASN1InputStream asn1in=new ASN1InputStream(bIn);
			DERObject inobj=asn1in.readObject();
			ASN1Sequence inseq=(ASN1Sequence)inobj;
			ASN1OctetString keyobj=ASN1OctetString.getInstance(inseq.getObjectAt(2));
			byte[] enckey=keyobj.getOctets();
			ASN1OctetString conobj=ASN1OctetString.getInstance(inseq.getObjectAt(3));
			byte[] encdata=conobj.getOctets();
			// private exponent is recomputed from p and q
			priexp = pubexp.modInverse( (primeP.subtract(BigInteger.ONE)).multiply(primeQ.subtract(BigInteger.ONE)));
			
			RSAKeyParameters privParameters = new RSAPrivateCrtKeyParameters(mod, pubexp, priexp, primeP, primeQ,DP,DQ,QmodP);
			AsymmetricBlockCipher eng = new RSAEngine(); 
			eng = new PKCS1Encoding(eng);
			eng.init(false, privParameters); 
			// Recovers the session key, which decrypt digests again exactly as encrypt did when
			// sealing.
			byte[] rankey=eng.processBlock(enckey, 0, enckey.length);
			return this.decrypt(rankey,encdata);
		}else return null;
			
		}catch(Exception e){
			e.printStackTrace();
			return null;
		  }
	}	
	
	/**
	 * Converts the string with the platform default charset before sealing or opening.
	 */
	protected byte[] EnvelopProc(byte[] keyder,int openORseal,String indata){
		return EnvelopProc(keyder,openORseal,indata.getBytes());		
	}
	
	/**test*/
	public static void main(String[] args){
		
		// Round trip: seals the string "123" with a public key read from a file, opens it with the
		// matching private key file, then writes the envelope and the recovered bytes to files.
		Encrypt test=new Encrypt();
		File envelop = new File("e:/envolop.der");
		File openenvelop = new File("e:/openenvo.txt");
		File pubkeyfile =new File("e:/zhengshu/acmepubkey.der");
		File plainuserkey = new File("E:/zhengshu/acme\u79c1\u94a5.der");
		
		byte[] keydata = new byte[(int)envelop.length()];
		byte[] plainkeydata = new byte[(int)plainuserkey.length()];
		byte[] pubkey=new byte[(int)pubkeyfile.length()];
		
		try {
			File prikeyf1 = new File("E:\\envo.der");
			byte[] prikey1= new byte[(int)prikeyf1.length()];	
			FileInputStream prikeyfile1= new FileInputStream(prikeyf1);
			prikeyfile1.read(prikey1);
			prikeyfile1.close();
			
			FileInputStream plainkeyfile= new FileInputStream(plainuserkey);
			plainkeyfile.read(plainkeydata);
			plainkeyfile.close();
			
			FileInputStream publickeyfile= new FileInputStream(pubkeyfile);
			
			publickeyfile.read(pubkey);
			publickeyfile.close();
			
			byte[] envodata=test.EnvelopProc(pubkey,SEAL,"123");
			byte[] opendata=test.EnvelopProc(plainkeydata,OPEN,envodata);
			FileOutputStream keyfile = new FileOutputStream(envelop);
			keyfile.write(envodata);
			keyfile.close();
			FileOutputStream openfile = new FileOutputStream(openenvelop);
			openfile.write(opendata);
			openfile.close();
		
	 }catch (Exception e)
		{
		System.out.println(e.getMessage());
		}
			
		 }

	}
