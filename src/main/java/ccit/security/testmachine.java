/*
 * Round-trips four bytes through the factory's current implementation. The steps are: select it
 * with invoke, fetch it with getInstance, sign and verify, envelop and open, then release. release
 * runs both at the end of the success path and in the catch.
 */
package ccit.security;

import ccit.security.key.MachineKey;

public class testmachine
{
  public static void main(String[] args) {
     try
     {
       byte indata[]={75,75,75,75};
       CryptionFactory.invoke("Machine");
       MachineKey machkey=new MachineKey();
       // Key number 3 is the only setting made on the key before sign, verify, envelop and open
       // use it.
       machkey.setKeyNumber(3);
       CryptionInterface cryobj= CryptionFactory.getInstance();
       byte [] signed=cryobj.sign("SHA1_WITH_RSA",machkey,indata,false);

       if(cryobj.verify("SHA1_WITH_RSA",machkey,indata,signed))
         System.out.println("verifyok");
       else
         System.out.println("error");
       byte [] envdata=cryobj.envelop("SDBI",machkey,indata,false);
       byte [] opendata=cryobj.open("SDBI",machkey,envdata);
       System.out.println(new String(opendata));
       CryptionFactory.release();
     }
     catch(Exception e)
     {
       e.printStackTrace();
       // A release failure in the error path is printed, not rethrown, so main still returns
       // normally.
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
