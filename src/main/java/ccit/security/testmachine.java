package ccit.security;

import ccit.security.key.MachineKey;

public class testmachine
{
  public static void main(String[] args) {
     try
     {
       byte tmp[]={75,75,75,75};
       // The factory is set up before getInstance and released at the end of either path.
       CryptionFactory.invoke("Machine");
       MachineKey machkey=new MachineKey();
       machkey.setKeyNumber(3);
       CryptionInterface softCrption= CryptionFactory.getInstance();
       byte [] aa=softCrption.sign("SHA1_WITH_RSA",machkey,tmp,false);

       if(softCrption.verify("SHA1_WITH_RSA",machkey,tmp,aa))
         System.out.println("verifyok");
       else
         System.out.println("error");
       byte [] bb=softCrption.envelop("SDBI",machkey,tmp,false);
       byte [] cc=softCrption.open("SDBI",machkey,bb);
       System.out.println(new String(cc));
       CryptionFactory.release();
     }
     catch(Exception e)
     {
       e.printStackTrace();
       // Release runs here too, so a failure partway through still frees the factory. A failure in
       // release itself is only printed.
       try
       {
         CryptionFactory.release();
       }
       catch(Exception ee)
       {
               ee.printStackTrace();
       }
     }
  }

}
