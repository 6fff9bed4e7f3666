package ccit.security;

import ccit.security.key.MachineKey;
import ccit.security.key.RSAKey;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;

/**
 * Encrypt&Decrypt&Sign&Verify byte array data,file use MachineKey,RSA algorithm
 */
public class MachineCryption extends CryptionInterface implements ConstDefinitions {
  // results the native library hands back through the Set* methods, kept for the calling thread
  private static ThreadLocal<byte[]> crydata = new ThreadLocal<byte[]>();
  private static ThreadLocal<byte[]> decrydata = new ThreadLocal<byte[]>();
  private static ThreadLocal<byte[]> signeddata = new ThreadLocal<byte[]>();
  private static ThreadLocal<byte[]> envelopdata = new ThreadLocal<byte[]>();
  private static ThreadLocal<byte[]> opendata = new ThreadLocal<byte[]>();
  private static ThreadLocal<byte[]> publickey = new ThreadLocal<byte[]>();
  private static ThreadLocal<byte[]> privatekey = new ThreadLocal<byte[]>();
  int RTN_OK = 0;
  int RTN_ERR = 1;
  int ENCRY = 1;
  int DENCRY = 0;
  Base64 base = new Base64();

  /**
   * Load machine cryption library
   */
  static {
    System.loadLibrary("MachineCryption");
  }

  /**
   * You must initial the machine cryption card before use it
   *
   * @return int
   */
  protected native static int initEnvironment();

  /**
   * When you do not use the machine cryption card, you must first release it.
   *
   * @return int
   */
  protected native static int releaseEnvironment();

  /**
   * Initial machine cryption card
   *
   * @throws Exception on initialization failed
   */
  protected static void init() throws Exception {
    if (initEnvironment() != 0) {
      throw new CryptionException(2007, "init or release return error");
    }
  }

  /**
   * Release machine cryption card
   *
   * @throws Exception on release failed
   */
  protected static void release() throws Exception {
    if (releaseEnvironment() != 0) {
      throw new CryptionException(2007, "init or release return error");
    }
  }

  /**
   * Encrypt and Decrypt file or byte array use machine cryption
   *
   * @param alg       is cryption algorithm
   * @param keyNumber is key serial number
   * @param mode      is cryption flag to show whether you want to encrypt or decrypt,1
   *                  represent encrypt,0 represent decrypt
   * @param data      is source byte data you want to cryption
   * @return int is OK or not
   */
  private native int CryptionProc(int alg, int keyNumber, int mode, byte data[]);

  private native int SignProc(int alg, int keyNumber, byte data[]);

  private native int VerifyProc(int alg, int keyNumber, byte data[], byte signeddata[]);

  private native int EnvelopProc(int alg, int keyNumber, int mode, byte data[]);

  /**
   * Generate RSA key pairs
   *
   * @return int is OK or not
   */
  private native int CreatePariKey();

  /**
   * Encrypt source byte array use publickey or privatekey
   *
   * @param encalgorithm is encrypt algorithm
   * @param key          is key data
   * @param plain        is data you want to encrypt
   * @return byte[] is encrypt byte array
   * @throws Exception on encrypt failed
   */
  public byte[] encrypt(String encalgorithm, KeyData key, byte[] plain) throws Exception {
    if (key instanceof MachineKey) {
      int alg = 0;
      if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY")) {
        alg = 17;
      } else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY")) {
        alg = 18;
      } else {
        throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
      }

      int keynum = ((MachineKey) key).getKeyNumber();
      if (CryptionProc(alg, keynum, ENCRY, plain) == RTN_OK) {
        return crydata.get();
      } else {
        throw new CryptionException(2006, "JNI function return error");
      }
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }
  }

  /**
   * Decrypt source byte array use publickey or privatekey
   *
   * @param encalgorithm is decrypt algorithm
   * @param key          is key data
   * @param enc          is data you want to decrypt
   * @return byte[] is decrypted byte array
   * @throws Exception on decrypt failed
   */
  public byte[] decrypt(String encalgorithm, KeyData key, byte[] enc) throws Exception {
    if (key instanceof MachineKey) {
      int alg = 0;
      if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY")) {
        alg = 17;
      } else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY")) {
        alg = 18;
      } else {
        throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
      }
      int keynum = ((MachineKey) key).getKeyNumber();
      if (CryptionProc(alg, keynum, DENCRY, enc) == RTN_OK) {
        return decrydata.get();
      } else {
        throw new CryptionException(2006, "JNI function return error");
      }
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }
  }

  /**
   * Sign source byte array use privatekey
   *
   * @param signalgorithm is sign algorithm
   * @param key           is key data
   * @param plain         is data you want to sign
   * @param pem           is encode signed data into pem
   * @return byte[] is signed byte array
   * @throws Exception on sign failed
   */
  public byte[] sign(String signalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
    if (key instanceof MachineKey) {
      int alg;
      if (signalgorithm.equals("SHA1_WITH_RSA")) {
        alg = 259;
      } else if (signalgorithm.equals("MD5_WITH_RSA")) {
        alg = 258;
      } else {
        throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
      }
      int keynum = ((MachineKey) key).getKeyNumber();
      if (SignProc(alg, keynum, plain) == RTN_OK) {
        if (pem) {
          return base.encode(signeddata.get());
        } else {
          return signeddata.get();
        }
      } else {
        throw new CryptionException(2006, "JNI function return error");
      }
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }
  }

  /**
   * Verify source byte array use publickey
   *
   * @param signalgorithm is verify algorithm
   * @param key           is key data
   * @param plain         is data you want to verify
   * @param signature     is signed byte array
   * @return boolean is succeed or not
   * @throws Exception on verify failed
   */
  public boolean verify(String signalgorithm, KeyData key, byte[] plain, byte[] signature) throws Exception {
    byte[] signaturepem = MiscTools.checkPEM(signature);
    if (signaturepem != null)
      signature = base.decode(signaturepem);

    if (key instanceof MachineKey) {
      int alg;
      if (signalgorithm.equals("SHA1_WITH_RSA")) {
        alg = 259;
      } else if (signalgorithm.equals("MD5_WITH_RSA")) {
        alg = 258;
      } else {
        throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
      }
      int keynum = ((MachineKey) key).getKeyNumber();
      if (VerifyProc(alg, keynum, plain, signature) == RTN_OK)
        return true;
      else
        return false;
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }

  }

  /**
   * Envelop source byte array use publickey
   *
   * @param envelopalgorithm is envelop algorithm
   * @param key              is key data
   * @param plain            is data you want to envelop
   * @param pem              is encode enveloped data into pem
   * @return byte[] is enveloped byte array
   * @throws Exception on envelop failed
   */
  public byte[] envelop(String envelopalgorithm, KeyData key, byte[] plain, boolean pem) throws Exception {
    if (key instanceof MachineKey) {
      int keynum = ((MachineKey) key).getKeyNumber();

      if (EnvelopProc(513, keynum, 0, plain) == RTN_OK) {
        if (pem) {
          return base.encode(envelopdata.get());
        } else {
          return envelopdata.get();
        }
      } else {
        throw new CryptionException(2006, "JNI function return error");
      }
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }
  }

  /**
   * Open enveloped data use privatekey
   *
   * @param envelopalgorithm is envelop algorithm
   * @param key              is key data
   * @param encdata          is enveloped data you want to open
   * @return byte[] is decrypted
   * @throws Exception on open failed
   */
  public byte[] open(String envelopalgorithm, KeyData key, byte[] encdata) throws Exception {
    byte[] signaturepem = MiscTools.checkPEM(encdata);
    if (signaturepem != null)
      encdata = base.decode(signaturepem);

    if (key instanceof MachineKey) {
      int keynum = ((MachineKey) key).getKeyNumber();

      if (EnvelopProc(513, keynum, 1, encdata) == RTN_OK) {
        return opendata.get();
      } else {
        throw new CryptionException(2006, "JNI function return error");
      }
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }
  }

  public void BigFileEnvelop(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
    throw new UnsupportedOperationException("Method BigFileEnvelop() not yet implemented.");

  }

  public void BigFileOpen(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
    throw new UnsupportedOperationException("Method BigFileOpen() not yet implemented.");

  }

  public void BigFileEncrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
    throw new UnsupportedOperationException("Method BigFileEncrypt() not yet implemented.");

  }

  /**
   * Sign file content use machine cryption
   *
   * @param algorithm is sign algorithm
   * @param filename  is filename you want to sign
   * @param key       is MachineKey
   * @param pem       is encode signed data into pem
   * @return byte[] is signed byte array
   * @throws Exception on signed failed
   */
  public byte[] BigFileSign(String algorithm, String filename, KeyData key, boolean pem) throws Exception {
    java.io.FileInputStream insignfile = null;
    try {
      if (!(key instanceof MachineKey)) {
        throw new CryptionException(4, "wrong sign algorithm or key type not match");
      }
      int keynum = ((MachineKey) key).getKeyNumber();
      int i;
      int readlen = 0;
      byte[] readdata = new byte[4096];
      java.io.File signfile = new java.io.File(filename);
      insignfile = new java.io.FileInputStream(signfile);

      long filelen = signfile.length();
      if (algorithm.equals("MD5_WITH_RSA")) {
        org.bouncycastle.crypto.digests.GeneralDigest sign;
        byte[] hashdata;
        byte[] hashed = new byte[16];
        sign = new MD5Digest();
        sign.reset();
        for (i = 0; i * 4096 < filelen; i++) {
          if (filelen - i * 4096 < 4096) {
            readlen = insignfile.read(readdata, 0, (int) (filelen - i * 4096));
          } else {
            readlen = insignfile.read(readdata, 0, 4096);
          }
          hashdata = new byte[readlen];
          System.arraycopy(readdata, 0, hashdata, 0, readlen);
          sign.update(hashdata, 0, readlen);
        }
        insignfile.close();
        sign.doFinal(hashed, 0);
        if (CryptionProc(18, keynum, ENCRY, hashed) != RTN_OK) {
          throw new CryptionException(2006, "JNI function return error");
        }

        if (pem) {
          return base.encode(crydata.get());
        } else {
          return crydata.get();
        }
      } else if (algorithm.equals("SHA1_WITH_RSA")) {
        org.bouncycastle.crypto.digests.GeneralDigest sign;
        byte[] hashdata;
        byte hashed[] = new byte[20];
        sign = new SHA1Digest();
        sign.reset();
        for (i = 0; i * 4096 < filelen; i++) {
          if (filelen - i * 4096 < 4096) {
            readlen = insignfile.read(readdata, 0, (int) (filelen - i * 4096));
          } else {
            readlen = insignfile.read(readdata, 0, 4096);
          }
          hashdata = new byte[readlen];
          System.arraycopy(readdata, 0, hashdata, 0, readlen);
          sign.update(hashdata, 0, readlen);
        }
        insignfile.close();
        sign.doFinal(hashed, 0);

        if (CryptionProc(18, keynum, ENCRY, hashed) != RTN_OK) {
          throw new CryptionException(2006, "JNI function return error");
        }
        if (pem) {
          return base.encode(crydata.get());
        } else {
          return crydata.get();
        }
      } else {
        throw new CryptionException(4, "wrong sign algorithm or key type not match");
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (insignfile != null)
        insignfile.close();
    }

  }

  /**
   * Verify signed file use machine cryption
   *
   * @param algorithm  is sign algorithm
   * @param filename   is filename you want to verify
   * @param key        is MachineKey
   * @param signeddata is signed data
   * @return boolean is succeed or not
   * @throws Exception on verify failed
   */
  public boolean BigFileVerify(String algorithm, String filename, KeyData key, byte[] signeddata) throws Exception {
    java.io.FileInputStream insignfile = null;
    try {
      byte[] signaturepem = MiscTools.checkPEM(signeddata);
      if (signaturepem != null)
        signeddata = base.decode(signaturepem);

      if (!(key instanceof MachineKey)) {
        throw new CryptionException(4, "wrong sign algorithm or key type not match");
      }
      int keynum = ((MachineKey) key).getKeyNumber();

      int i;
      int readlen = 0;
      byte readdata[] = new byte[4096];
      java.io.File signfile = new java.io.File(filename);
      insignfile = new java.io.FileInputStream(signfile);

      long filelen = signfile.length();
      if (algorithm.equals("MD5_WITH_RSA")) {
        org.bouncycastle.crypto.digests.GeneralDigest sign;
        byte hashdata[], hashed[];
        hashed = new byte[16];
        sign = new MD5Digest();
        sign.reset();
        for (i = 0; i * 4096 < filelen; i++) {
          if (filelen - i * 4096 < 4096) {
            readlen = insignfile.read(readdata, 0, (int) (filelen - i * 4096));
          } else {
            readlen = insignfile.read(readdata, 0, 4096);
          }
          hashdata = new byte[readlen];
          System.arraycopy(readdata, 0, hashdata, 0, readlen);
          sign.update(hashdata, 0, readlen);
        }
        insignfile.close();
        sign.doFinal(hashed, 0);

        if (CryptionProc(17, keynum, DENCRY, signeddata) != RTN_OK) {
          throw new CryptionException(2006, "JNI function return error");
        }

        if (decrydata.get().length != hashed.length) {
          return false;
        }
        for (i = 0; i < hashed.length; i++) {
          if (decrydata.get()[i] != hashed[i]) {
            break;
          }
        }
        if (i != hashed.length) {
          return false;
        } else {
          return true;
        }
      } else if (algorithm.equals("SHA1_WITH_RSA")) {
        org.bouncycastle.crypto.digests.GeneralDigest sign;
        byte hashdata[], hashed[];
        hashed = new byte[20];
        sign = new SHA1Digest();
        sign.reset();
        for (i = 0; i * 4096 < filelen; i++) {
          if (filelen - i * 4096 < 4096) {
            readlen = insignfile.read(readdata, 0, (int) (filelen - i * 4096));
          } else {
            readlen = insignfile.read(readdata, 0, 4096);
          }
          hashdata = new byte[readlen];
          System.arraycopy(readdata, 0, hashdata, 0, readlen);
          sign.update(hashdata, 0, readlen);
        }
        insignfile.close();
        sign.doFinal(hashed, 0);
        if (CryptionProc(17, keynum, DENCRY, signeddata) != RTN_OK) {
          throw new CryptionException(2006, "JNI function return error");
        }

        if (decrydata.get().length != hashed.length) {
          return false;
        }
        for (i = 0; i < hashed.length; i++) {
          if (decrydata.get()[i] != hashed[i]) {
            break;
          }
        }
        if (i != hashed.length) {
          return false;
        } else {
          return true;
        }
      } else {
        throw new CryptionException(4, "wrong sign algorithm or key type not match");
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (insignfile != null)
        insignfile.close();
    }
  }

  public void BigFileDecrypt(String algorithm, String inFile, String outFile, KeyData key) throws Exception {
    throw new UnsupportedOperationException("Method BigFileDecrypt() not yet implemented.");
  }

  /**
   * Generate RSA key
   *
   * @param key is RSAKey to store the generated key pair
   * @throws Exception on generate key failed
   */
  public void generateKey(KeyData key) throws Exception {
    if (key instanceof RSAKey) {
      if (CreatePariKey() != RTN_OK) {
        throw new CryptionException(2006, "JNI function return error");
      }
      ((RSAKey) key).setPublickey(publickey.get());
      ((RSAKey) key).setPrivatekey(privatekey.get(), null);
    } else {
      throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
    }

  }

  private static void Setcrydata(byte rawdata[]) {
    crydata.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, crydata.get(), 0, rawdata.length);
  }

  private static void Setdecrydata(byte rawdata[]) {
    decrydata.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, decrydata.get(), 0, rawdata.length);
  }

  private static void Setsigneddata(byte rawdata[]) {
    signeddata.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, signeddata.get(), 0, rawdata.length);
  }

  private static void Setenvelopdata(byte rawdata[]) {
    envelopdata.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, envelopdata.get(), 0, rawdata.length);
  }

  private static void Setopendata(byte rawdata[]) {
    opendata.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, opendata.get(), 0, rawdata.length);
  }

  private static void Setpublickey(byte rawdata[]) {
    publickey.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, publickey.get(), 0, rawdata.length);
  }

  private static void Setprivatekey(byte rawdata[]) {
    privatekey.set(new byte[rawdata.length]);
    System.arraycopy(rawdata, 0, privatekey.get(), 0, rawdata.length);
  }
}
