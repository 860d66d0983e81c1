/*
 * Starts the controller manager. main resolves port, configuration directory and file name from
 * defaults and arguments. The constructor loads the configuration through CfgReader, and run1
 * starts a periodic load-testing thread before accepting clients, each served by its own
 * GenericConnection. The CTable fields and the tester are shared with those handlers through this
 * object.
 */
package moses.controllerManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public class ControllerManager implements Runnable{
    ServerSocket serverSocket;
    public int port,per;
    public String path,host,dhost,dsport,dpath,dpack,dtype,dpass,dforw,dper;
    // prompt for the administration interface
    public String dprompt;
    public CfgReader cr;
    public String  filename;
    public boolean debug;

    public int activeman;

    GenericConnection tester;

    CTable indigenous;
    CTable alien;
    CTable pending;
    
    /**
     * Sleep in milliseconds, ten minutes, used when no test period is configured.
     */
    public static int testperiod=600000;
    
    public ControllerManager(int p,String s,String fn,boolean db){
	port=p;
	path=s;
	debug=db;
	indigenous=new CTable(this);
	alien=new CTable(this);
	pending=new CTable(this);
	filename=fn;
	// "/opt/conf/" or "/opt/conf" with manager.conf both give /opt/conf/manager.conf; an empty
	// path leaves the name relative to the working directory.
	if(s.endsWith("/"))
	    filename=s+fn;
	else if(s.equals(""))
	    filename=fn;
	else
	    filename=s+"/"+fn;
	// Read synchronously, so the copies below hold the file's values; if reading fails they keep
	// CfgReader's defaults, with dper "0".
	cr=new CfgReader(filename,this);
	cr.run();
	host="";
	dhost=cr.dhost;
	dsport=cr.dsport;
	dpath=cr.dpath;
	dpack=cr.dpack;
	dtype=cr.dtype;
	dpass=cr.dpass;
	dper=cr.dper;
	activeman=0;
	dprompt="manager> ";
	tester=new GenericConnection(this);
    }

    public void run(){
	while(true) try
	{
	    // with no test period configured, just wait
	    if(per==0) Thread.sleep(testperiod);
	    else{
		// computations for load balancing
		tester.test_all(this);
		tester.get_load_all(this);
		Thread.sleep(per*1000);}
	}
	catch(Exception e){}
    }
    
    public void run1(){
	try{
	    // per must be set before the thread starts, since run reads it; a non-numeric testperiod
	    // reaches the catch before anything starts.
	    per=Integer.parseInt(dper);
	    host=InetAddress.getLocalHost().getHostName();
	    new Thread(this).start();
	    
	    serverSocket=new ServerSocket(port);
	    while(true){
		Socket client=serverSocket.accept();
		new GenericConnection(client,this).start();
	    }
	}
	catch(Exception e){
	    System.out.println("Cannot find configuration file or \n"+
			       " Port busy, cannot wait on port "+port);
	}
    }
    
    
    public static String getDefPath() {

	String dir_install="moses";
	String dir_scripts_dflt="managerConf";

	// the default location is the current directory
	String location=System.getProperty("user.dir");

	String file_sep=System.getProperty("file.separator");

	// look for the configuration directory along the class path
	Vector elements= new Vector();
	StringTokenizer jcp 
	    =new StringTokenizer(System.getProperty("java.class.path"),
				 System.getProperty("path.separator"));
	while(jcp.hasMoreTokens())
	    elements.add(jcp.nextToken());
	
	// then add in the user dir / home dir
	elements.add(System.getProperty("user.dir"));
	elements.add(System.getProperty("user.home"));
	// The loop does not stop at the first match, so the last candidate holding moses/managerConf
	// wins, user.home over user.dir over the class path; with no match the working directory is
	// used.
	for(int i=0;i<elements.size();i++){
	    String element=(String)elements.get(i);
	    if(!element.endsWith(file_sep)) element+=file_sep;
	    File f=new File(element+dir_install+
			    file_sep+dir_scripts_dflt);
	    if(f.exists()) location=element+dir_install+
		       file_sep+dir_scripts_dflt;
	}
	if(location.endsWith(file_sep)) 
	    location=location.substring(0,location.length()-1);

	return location;		  
    }
    
    
    public static void main(String args[]){
	int port=9001;
	String path="";
	String fn="manager.conf";
	boolean db=false;

	String location=getDefPath();

	System.out.println("Controller Manager starts (use -help option for help)");
	try{
	    for(int i=0;i<args.length;i++){
		if(args[i].startsWith("-help")){
		    System.out.println("Usage:\n"+
				       " java moses.controllerManager.ControllerManager [-sp<port>]"+
				       " [-p<path-to-files>] [-f<configuration-file>] [-debug]"+
				       " \n <port> default value :9001"+
				       " \n <path-to-files> default value : <installation dir>/" + 
				       "managerConf "+
				       " \n <configuration file> default value :\"manager.conf\"\n"+
				       "<configuration file> position relative to path" );
		    return;}
		else if(args[i].startsWith("-sp")){
		    // Example: -sp9100 gives port 9100; a non-numeric suffix aborts startup.
		    String str=args[i].substring(3);
		    try{
			port=Integer.parseInt(str);
		    }
		    catch(Exception e){
			System.out.println("Port number incorrectly suplied");
			return;
		    }}
		else if(args[i].startsWith("-p")){
		    location=args[i].substring(2);}
		else if(args[i].startsWith("-f")){
		    fn=args[i].substring(2);}
		else if(args[i].equals("-debug")){
		    db=true;}
		else{
		    System.out.println("Cannot understand argument. Skip. "); 
		}}}
	catch(Exception e){
	    System.out.println("Arguments incorrectly supplied");
	    return;
	}
	System.out.println("Manager listens on port: "+port);
	System.out.println("Location of the configuration files is: \n"+location);
	new ControllerManager(port,location,fn,db).run1();
    }
}
