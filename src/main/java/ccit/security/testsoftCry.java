/*
 * Exercises the factory's signing and envelope calls and the PKCS7 class, using a generated RSA
 * key pair and keys and certificates read from files. The factory is selected with invoke before
 * getInstance. The run goes in stages: an envelope round trip on four bytes, a PKCS7 sign then
 * addsign on the encoded text, and three PKCS7 verifications against a list of two certificates.
 * It then does a sign and verify with the generated pair, followed by big-file sign, verify,
 * envelop and open with a file-loaded key. Any exception ends the run after its stack trace is
 * printed.
 */
package ccit.security;

import ccit.security.key.PasswordKey;
import ccit.security.key.RSAKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class testsoftCry
{
  public static void main(String[] args) {

    try
    {
      CryptionFactory.invoke("MACHINE");
      CryptionInterface cryobj = CryptionFactory.getInstance();
      byte indata[]=new byte[]{79,75,79,75};
      RSAKey keypair=new RSAKey();
      // The size is set on the object before generateKey receives it; keypair is then used for the
      // envelope round trip and for the sign and verify near the end.
      keypair.setKeySizeInBits(1024);
      cryobj.generateKey(keypair);
      PasswordKey skey=new PasswordKey();
      byte [] envdata=cryobj.envelop("SDBI",keypair,indata,false);
      byte [] opendata=cryobj.open("SDBI",keypair,envdata);
      // Writes the envelope, not the opened data, to disk.
      FileOutputStream envfile1=new FileOutputStream("e:/envelop.der");
      envfile1.write(envdata);
      envfile1.close();
      String testindata="CR54aTotqJfcTZYG9sWkIORtN3S6do0rfuMXLyUoVg9XQaKFT1LOD1qy0vUHi8aRbJhWb43d6NwXQj0B"+
      "fcHA6RLUjVLOArsYug89o8yUjLsfv21JJ3IPhdmCRF1Usdy9CFwvG1stpygmRwPcumFL322t"+
      "UfHelC1OtokHDMo2baE01BTeDRb4GCRaZU6VigXrHxR9KBtvKAF5qRty2yresZJIIbdJrsHa"+
      "w6n3kw0Qp6ieU8e4iAi3jf7Fk6BEIxsIeQxw1dKIvZlrxZyfWP15pa659r94jCPa5BPjMIn9"+
      "fWKlhU66siPAGCJDvyH09VkOeGwKsesYDY717o345BocY9uHsumi3EMPtx2l2dWHwEsdCyjJ"+
      "Dl8IGEfQsAjkGBFSuqv3imf7K7R0wL4JFRKcNVfKVa9BYTeOw3eeXfiSHR0XhtslUBSTI7C8"+
      "7Wo9idrvVpLSaV1GckLVKngQ1OEvPHQUGijCrgq9kcR8r9eoj4IwXPkvgkW6TR8nAYl4Nc06";
      // getBytes uses the platform default charset; this text has only letters and digits, so each
      // character gives one byte.
      byte [] byteindata=testindata.getBytes();
      System.out.println(new String(opendata));

      File prikeyf=new File("e:\\plainusercert.key");
      // The buffer length is the file length at this moment, cast to int; the same pattern repeats
      // for every file read below.
      byte [] p7prikey=new byte[(int)prikeyf.length()];
      FileInputStream prikeyfile=new FileInputStream(prikeyf);
      prikeyfile.read(p7prikey);
      prikeyfile.close();

      File certf=new File("e:/usercert.crt");
      byte [] p7cert=new byte[(int)certf.length()];
      FileInputStream p7certfile=new FileInputStream(certf);
      p7certfile.read(p7cert);
      p7certfile.close();

      File prikeyf1=new File("i:\\zhengshu\\客户私钥.der");
      byte [] p7prikey1=new byte[(int)prikeyf1.length()];
      FileInputStream prikeyfile1=new FileInputStream(prikeyf1);
      prikeyfile1.read(p7prikey1);
      prikeyfile1.close();

      File certf1=new File("i:\\zhengshu\\客户证书.der");
      byte [] p7cert1=new byte[(int)certf1.length()];
      FileInputStream p7certfile1=new FileInputStream(certf1);
      p7certfile1.read(p7cert1);
      p7certfile1.close();

      File myp7f=new File("e:\\myp7.der");
      byte [] myp7=new byte[(int)myp7f.length()];
      FileInputStream myp7file=new FileInputStream(myp7f);
      myp7file.read(myp7);
      myp7file.close();

      RSAKey p7key=new RSAKey();
      p7key.setPrivatekey(p7prikey,null);

      RSAKey p7key1=new RSAKey();
      p7key1.setPrivatekey(p7prikey1,null);

      PKCS7 p7=new PKCS7();

      byte [] p7pack=p7.sign("MD5_WITH_RSA",byteindata,p7key,p7cert,"SOFT",false,false);
      // addsign takes p7pack from the line above as input, so sign must run first. p7packadd goes
      // to specialverify and to p7.der, while p7pack goes to p7package.db and to the first verify.
      byte [] p7packadd=p7.addsign("MD5_WITH_RSA",p7pack,p7key,p7cert,"SOFT",false,true);
      File p7file=new File("e:/p7package.db");
      FileOutputStream p7stream=new FileOutputStream(p7file);
      p7stream.write(p7pack);
      p7stream.close();
      // The list holds both certificate byte arrays and is passed to all three verifications.
      ArrayList arr=new ArrayList();
      arr.add(p7cert);
      arr.add(p7cert1);
      if(p7.specialverify(p7packadd,arr,"SOFT"))
         System.out.println("p71Ok");
      else
         System.out.println("p71fail");
      if(p7.verify(p7pack,"SOFT",arr))
         System.out.println("p7Ok");
      else
         System.out.println("p7fail");
      // This overload also receives p7cert1 as its own argument, besides the list, and checks myp7
      // read from file.
      if(p7.verify(myp7,p7cert1,"SOFT",arr))
         System.out.println("p7certOk");
      else
         System.out.println("p7fail");
      FileOutputStream p7file1=new FileOutputStream("e:/p7.der");
      p7file1.write(p7packadd);
      p7file1.close();

      File prikeyf2=new File("i:\\zhengshu\\usercert.key");
      byte [] prikey2=new byte[(int)prikeyf2.length()];
      FileInputStream prikeyfile2=new FileInputStream(prikeyf2);
      prikeyfile2.read(prikey2);
      prikeyfile2.close();

      File certf2=new File("i:\\zhengshu\\usercert.crt");
      byte [] cert2=new byte[(int)certf2.length()];
      FileInputStream p7certfile2=new FileInputStream(certf2);
      p7certfile2.read(cert2);
      p7certfile2.close();

      RSAKey key2=new RSAKey();
      key2.setPrivatekey(prikey2,"11111111");
      // key2 gets both a password-protected private key and a certificate before the big-file
      // calls use it.
      key2.setCert(cert2);

      byte [] signdata=cryobj.sign("MD5_WITH_RSA",keypair,indata,true);
      if(cryobj.verify("MD5_WITH_RSA",keypair,indata,signdata))
           System.out.println("verify cert sign ok");
      // The returned signature goes straight to BigFileVerify for the same file and key.
      byte [] bigsign=cryobj.BigFileSign("SHA1_WITH_RSA","e:/test.txt",key2,false);
      cryobj.BigFileVerify("SHA1_WITH_RSA","e:/test.txt",key2,bigsign);
      cryobj.BigFileEnvelop("SDBI","i:/tools/viewer.exe","e:/bigfile.env",key2);
      // Opens the file that BigFileEnvelop wrote on the line above, so these two calls must stay
      // in this order.
      cryobj.BigFileOpen("SDBI","e:/bigfile.env","e:/dsidnf.zip",key2);

    }
    catch(Exception e)
    {
      e.printStackTrace();

    }

  }
}
