package moses.controllerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
Class used to load and manage the configuration file.
The configuration file is in this format:

host = <name_of_the_computer> 
port = <port>
path = <path_for_controllers>
pack =<package_of_controller_scripts>
type = <java/prolog>
testperiod = <period>
accounts = 
user(<user>) pass(<md5_hash_of_password>)
# comments
*/

public class CfgReader {
    String filename;
    BufferedReader rd;
    
    public String dhost,dsport,dpath,dpack,dtype,dpass,dper,dcomment;
    public Hashtable accounts;

    ControllerManager gs;

    public CfgReader(String fn,ControllerManager gs){
	filename=fn;
	this.gs=gs;
	accounts=new Hashtable();

	dhost="";dsport="";dpath="";dpack="";
	dtype="";dpass="";dper="0";dcomment="";
    }
    
    public synchronized void run(){
	String line;
	try{
	    rd=new BufferedReader(new FileReader(filename));
	    while( (line=rd.readLine())!=null){
		if(line.startsWith("host =")) 
		    dhost=line.substring(6).trim();
		else if(line.startsWith("port =")) 
		    dsport=line.substring(6).trim();
		else if(line.startsWith("path =")) 
		    dpath=line.substring(6).trim();
		else if(line.startsWith("pack =")) 
		    dpack=line.substring(6).trim();
		else if(line.startsWith("type =")) 
		    dtype=line.substring(6).trim();
		else if(line.startsWith("pass =")) 
		    dpass=line.substring(6).trim();
		else if(line.startsWith("testperiod =")) 
		    dper=line.substring(12).trim();
		else if(line.startsWith("accounts =")) ;
                else if(line.startsWith("#")) 
                    dcomment+=(line+"\n");
		else if(line.startsWith("user(")){
		    String user=getWord(line,"user");
		    String pass=getWord(line,"pass");
		    if(user==null|pass==null)continue;
		    accounts.put(user,pass);
		}
	    }
	    rd.close();
	}
	catch(IOException e){
	    if(gs.debug)
		System.out.println("Can't read from "+filename);
	    return;
	}
    }

    public synchronized boolean authenticate(String user,String pass){
	try{
	    String corr=(String)accounts.get(user);
	    // check if the hash of the pass is as stored
	    if(!corr.trim().equals(getHash(pass))) 
		// is NOT authenticated
		return false;
	    else return true;    
	}
	catch(Exception e){
	    // there was a problem, not authenticated
	    return false;
	}
    }

    // change the password for 'user', by replacing 'oldpass' by 'newpass'
    // returns true if the password was changed
    public synchronized boolean changePass(String user,String oldpass,String newpass){
	try{
	    String corr=(String)accounts.get(user);
	    // check if the hash of the oldpass is as stored
	    if(!corr.trim().equals(getHash(oldpass))) 
		// is NOT authenticated
		return false;

	    // now change the pass
	    accounts.put(user,getHash(newpass));
	    return true;
	}
	catch(Exception e){
	    return false;
	}
    }

    // simply updates the configuration file with present values
    public synchronized boolean saveFile(){
	try{
	File f=new File(filename);
	PrintWriter pw=new PrintWriter(new FileOutputStream(f));
	pw.println("host = "+dhost);
	pw.println("port = "+dsport);
	pw.println("path = "+dpath);
	pw.println("pack = "+dpack);
	pw.println("type = "+dtype);
	pw.println("pass = "+dpass);
	pw.println("testperiod = "+dper);
	pw.println("accounts =");
	Enumeration names=accounts.keys();
	String name;
	while(names.hasMoreElements()){
	    name=(String)names.nextElement();
	    pw.println("user("+name+") pass("+accounts.get(name)+")");
	}
	// finish with comments from original file
	pw.print(dcomment);
	pw.close();
	return true;
	}
	catch(Exception e){
	    return false;
	}
    }

    public String getHash(String token){
	try{
	    byte[] digest=MessageDigest.getInstance("MD5").
		digest(token.getBytes());
	    String hash=new BigInteger(1,digest).toString(16).toUpperCase();
	    if(hash.length()%2 == 1)
		return "0"+hash;
	    else
		return hash;
	}
	catch(Exception e){
	    return "";
	}
    }

    public void printUsers(){
	try{
	    String name;
	    Enumeration names=accounts.keys();
	    while(names.hasMoreElements()){
		name=(String)names.nextElement();
		String pass=(String)accounts.get(name);
		System.out.println(name+" "+pass);
	    }
	}
	catch(Exception e){
	}
    }

    public String getWord(String line,String what){
	StringTokenizer st=new StringTokenizer(line,"(,)");
	while(st.hasMoreTokens()){
	    if(st.nextToken().trim().equals(what))
		if(st.hasMoreTokens())
		    return st.nextToken().trim();
	}
	return null;
    }
    
    public static void main(String args[]){
	CfgReader cr=new CfgReader("cfg",null);
	cr.run();
	System.out.println(cr.dhost);
	System.out.println(cr.dsport);
	System.out.println(cr.dpath);
	System.out.println(cr.dpack);
	System.out.println(cr.dtype);
	System.out.println(cr.dper);
	cr.printUsers();
	cr.dper="19801";
	if(cr.changePass("testuser","testuser","moses"))
	    System.out.println("Save returns "+cr.saveFile());
	else
	    System.out.println("don't have the password");
    }
}
