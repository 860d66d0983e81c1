/*
 * Prints the uppercase hex MD5 of its first argument, padded with one leading zero to even length,
 * in the same form CfgReader.getHash produces, so it can go into a pass(...) entry of the
 * configuration.
 */
package moses.controllerManager;

import java.math.BigInteger;
import java.security.MessageDigest;

// utility that prints the MD5 hash of a password
public class GeneratePass {
    public static void main(String args[]){
	if(args.length<1){
	    System.out.println("Usage: java GeneratePass clearpass \n"+
				   " clearpass: password you compute the hash for");
	    return;
	}
	try{
	    byte[] pass_b=MessageDigest.getInstance("MD5").
		digest(args[0].getBytes());
	    String hash=new BigInteger(1,pass_b).toString(16).toUpperCase();
	    if(hash.length() % 2 ==1)
		System.out.println("\nHash is\n0"+hash);
	    else
		System.out.println("\nHash is\n"+hash);
	}
	catch(Exception e){
	    System.out.println("Can't compute hash. Exception:"+e);
	}
    }

}
