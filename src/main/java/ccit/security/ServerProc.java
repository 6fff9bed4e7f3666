/*
 * Sends one RSA sign or verify request to a remote service over a TCP socket and reads the reply.
 * The constructor connects to the host and port from the ConfigFile. Each request method writes a
 * length-prefixed binary message, reads the answer, then closes the streams and the socket. An
 * instance can therefore serve only one request.
 */
package ccit.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.bouncycastle.util.encoders.Base64;

public class ServerProc {
	private Socket soc = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	public ServerProc(ConfigFile confile)throws Exception{
		init(confile);
	}

	void init(ConfigFile confile) throws Exception{
		soc = new Socket(confile.getHost(),confile.getPort());
		in = new DataInputStream(soc.getInputStream());
		out = new DataOutputStream(soc.getOutputStream());
		// A read that waits more than 10 seconds for the server fails with a timeout exception.
		soc.setSoTimeout(10000);//10s
	}

	protected byte[] ServerSign(String alg, byte[] plain, byte[] prikey)throws Exception{
		int algint = 0;
		int length = 0;
		byte[] signeddata = null;
		// The length counts everything after itself: 1 operation byte, 1 algorithm byte and two
		// 4-byte length fields, hence 10 plus the payloads.
		out.writeInt( 10 + plain.length + prikey.length);
		//签名的操作标识为1
		out.write(1);
		if(alg.equals("MD5_WITH_RSA")){
			algint = 1;
		}
		else if (alg.equals("SHA1_WITH_RSA")){
			algint = 2;
		}
		else{
			throw new CryptionException(4,"wrong sign algorithm or key type not match");
		}
		out.write(algint);
		out.writeInt(plain.length);
		out.write(plain);
		out.writeInt(prikey.length);
		out.write(prikey);
		out.flush();
		// The reply is a 4-byte length followed by that many signature bytes.
		length = in.readInt();
		signeddata = new byte[length];
		in.readFully(signeddata, 0, length);
		in.close();
		out.close();
		soc.close();
		System.out.println(new String(Base64.encode(signeddata)));
		return signeddata;
	}

	protected boolean ServerVerify(String alg, byte[] key, byte[] plain, byte[] signdata)throws Exception{
		System.out.println(new String(Base64.encode(signdata)));
		int ret = 1;
		int algint = 0;
		// 1 operation byte, 1 algorithm byte and three 4-byte length fields give the constant 14.
		out.writeInt( 14 + key.length + plain.length + signdata.length);
		//verify标识位
		out.write(2);
		if(alg.equals("MD5_WITH_RSA")){
			algint = 1;
		}
		else if (alg.equals("SHA1_WITH_RSA")){
			algint = 2;
		}
		else{
			throw new CryptionException(4,"wrong sign algorithm or key type not match");
		}
		out.write(algint);
		out.writeInt(key.length);
		out.write(key);
		out.writeInt(plain.length);
		out.write(plain);
		out.writeInt(signdata.length);
		out.write(signdata);
		out.flush();
		ret = in.readInt();
		out.close();
		in.close();
		soc.close();
		System.out.println(ret);
		// A server status of 0 means the signature verified. Any other value is reported as false.
		if(ret==0){
			return true;
		}else{
			return false;
		}
	}

}
