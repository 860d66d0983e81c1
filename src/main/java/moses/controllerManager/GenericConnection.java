/*
 * Runs one text session per manager connection and tests controllers. Apart from login and quit,
 * commands get a request to log in until a login succeeds. The helpers use the manager's three
 * CTables: pending for controllers just started here, indigenous for those that passed a test, and
 * alien for those registered by hand. A pending record moves to indigenous when its test returns
 * 0. test_all and get_load_all use only the manager passed to them, so they work on an instance
 * made without a socket.
 */
package moses.controllerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
An administration session over a connection to the manager, and the
periodic tests (test_all, get_load_all) of the controllers it keeps.
Commands, after the prompt:
 login <user> <password>
 start [<host>]            start a controller on host (default: the configured host)
 stop <host> <port>        stop a controller started here
 list                      the controllers with their load
 register <host> <port>    add a controller started elsewhere
 drop <host> <port>        drop a controller started elsewhere
 test <host> <port>        test a controller
 passwd <old> <new>        change the password of the session's account
 quit
*/

public class GenericConnection extends Thread {
    Socket s;
    ControllerManager gs;
    BufferedReader in;
    PrintWriter out;
    String user;

    static String help="commands: login <user> <password> | start [<host>] | "+
	"stop <host> <port> | list | register <host> <port> | "+
	"drop <host> <port> | test <host> <port> | passwd <old> <new> | quit";

    public GenericConnection(ControllerManager gs){
	this.gs=gs;
    }

    public GenericConnection(Socket s,ControllerManager gs){
	this.s=s;
	this.gs=gs;
    }

    /**
     * Loops until end of stream or until command returns false. However the loop ends, it then
     * removes this session's writer from the watchers of pending and indigenous records, where
     * start puts it, and closes the socket.
     */
    public void run(){
	try{
	    in=new BufferedReader(new InputStreamReader(s.getInputStream()));
	    out=new PrintWriter(s.getOutputStream(),true);
	    out.println("Controller Manager on "+gs.host+", please login");
	    String line;
	    while(true){
		out.print(gs.dprompt);
		out.flush();
		if((line=in.readLine())==null || !command(line.trim()))
		    break;
	    }
	}
	catch(Exception e){
	    if(gs.debug)
		System.out.println("session ends: "+e);
	}
	unwatch(gs.indigenous);
	unwatch(gs.pending);
	try{
	    s.close();
	}
	catch(Exception e){}
    }

    // carries out one command; returns false when the session ends
    boolean command(String line){
	StringTokenizer st=new StringTokenizer(line);
	if(!st.hasMoreTokens())
	    return true;
	String cmd=st.nextToken();
	String[] a=new String[st.countTokens()];
	for(int i=0;i<a.length;i++)
	    a[i]=st.nextToken();
	if(cmd.equals("quit"))
	    return false;
	// login is accepted even after an earlier login and switches the session's user; a refused
	// login keeps the previous user.
	if(cmd.equals("login") && a.length==2){
	    if(gs.cr.authenticate(a[0],a[1])){
		user=a[0];
		out.println("logged in as "+user);
	    }
	    else
		out.println("login refused");
	    return true;
	}
	if(user==null){
	    out.println("please login first");
	    return true;
	}
	try{
	    // Branches are chosen by command and argument count, in order, so passwd with two
	    // arguments is caught before the generic two-argument branch. For example, start with two
	    // arguments reaches that branch, matches none of its names and prints help.
	    if(cmd.equals("list") && a.length==0)
		list();
	    else if(cmd.equals("start") && a.length<2)
		start(a.length==1 ? a[0] : gs.dhost);
	    else if(cmd.equals("passwd") && a.length==2){
		if(gs.cr.changePass(user,a[0],a[1]) && gs.cr.saveFile())
		    out.println("password changed");
		else
		    out.println("password not changed");
	    }
	    else if(a.length==2){
		String host=a[0];
		int port=Integer.parseInt(a[1]);
		if(cmd.equals("stop"))
		    stop(host,port);
		else if(cmd.equals("register"))
		    register(host,port);
		else if(cmd.equals("drop"))
		    out.println(gs.alien.removeRecord(host,port)!=null ?
				"dropped" : "no such controller started elsewhere");
		else if(cmd.equals("test"))
		    out.println("test returns "+test(host,port));
		else
		    out.println(help);
	    }
	    else
		out.println(help);
	}
	catch(NumberFormatException e){
	    out.println("bad port");
	}
	return true;
    }

    CRecord find(String host,int port){
	CRecord cr=gs.indigenous.getRecord(host,port);
	if(cr==null)
	    cr=gs.pending.getRecord(host,port);
	if(cr==null)
	    cr=gs.alien.getRecord(host,port);
	return cr;
    }

    /**
     * The port is always gs.dsport, so starting on a host is refused while any table knows
     * host:dsport. The record enters pending, watched by this session, before the process runs,
     * and leaves pending if runProcessFT returns nonzero. With port 9000 and host h, the command
     * ends in -sp9000 -ah.
     */
    void start(String host){
	int port=Integer.parseInt(gs.dsport);
	if(find(host,port)!=null){
	    out.println("a controller is already known on "+host+":"+port);
	    return;
	}
	CRecord cr=new CRecord(host,port,null);
	cr.rexec=new Rexec(host,port,cr,gs.pending,gs);
	cr.addWatcher(out);
	gs.pending.addRecord(cr);
	String command="java -cp "+gs.dpath+" "+gs.dpack+" -sp"+port+" -a"+host;
	out.println("starting: "+command);
	if(cr.rexec.runProcessFT(command)!=0){
	    gs.pending.removeRecord(host,port);
	    out.println("controller did not start on "+host);
	    return;
	}
	if(test(cr)==0)
	    out.println("controller started on "+host+":"+port);
	else
	    out.println("controller on "+host+":"+port+" pending, its test failed");
    }

    /**
     * Only indigenous and pending records are searched, since alien records carry no Rexec.
     * killProcess returning 0 counts as success.
     */
    void stop(String host,int port){
	CRecord cr=gs.indigenous.getRecord(host,port);
	if(cr==null)
	    cr=gs.pending.getRecord(host,port);
	if(cr==null){
	    out.println("no such controller started here");
	    return;
	}
	if(cr.rexec.killProcess()==0)
	    out.println("exit sent to "+host+":"+port);
	else
	    out.println("cannot stop "+host+":"+port);
    }

    void register(String host,int port){
	if(find(host,port)!=null){
	    out.println("already known");
	    return;
	}
	gs.alien.addRecord(new CRecord(host,port,null));
	out.println("registered");
    }

    void list(){
	list("indigenous",gs.indigenous);
	list("alien",gs.alien);
	list("pending",gs.pending);
    }

    void list(String name,CTable ct){
	Vector v=ct.getRecords();
	for(int i=0;i<v.size();i++){
	    CRecord cr=(CRecord)v.get(i);
	    cr.load=getLoad(cr.host);
	    out.println(name+" "+cr);
	}
    }

    int test(String host,int port){
	CRecord cr=find(host,port);
	if(cr!=null)
	    return test(cr);
	// A controller in no table is tested without making a record, so its result is not kept.
	return new CTest("",host,testFile(),"ctest",
			 "",port).Test();
    }

    // tests a controller; a pending one that passes becomes indigenous
    int test(CRecord cr){
	cr.test=new CTest("",cr.host,testFile(),"ctest","",cr.port).Test();
	if(cr.test==0)
	    synchronized(gs.pending){
		if(gs.pending.removeRecord(cr.host,cr.port)!=null){
		    cr.rexec.setCTable(gs.indigenous);
		    gs.indigenous.addRecord(cr);
		}
	    }
	return cr.test;
    }

    String testFile(){
	return gs.dtype.equalsIgnoreCase("java") ? "testjava" : "testlaw";
    }

    void unwatch(CTable ct){
	Vector v=ct.getRecords();
	for(int i=0;i<v.size();i++)
	    ((CRecord)v.get(i)).removeWatcher(out);
    }

    public void test_all(ControllerManager gs){
	// Each table is copied only when its turn comes, so a controller promoted during the pending
	// pass is tested again with indigenous.
	CTable[] t={gs.pending,gs.indigenous,gs.alien};
	for(int i=0;i<t.length;i++){
	    Vector v=t[i].getRecords();
	    for(int j=0;j<v.size();j++)
		test((CRecord)v.get(j));
	}
    }

    public void get_load_all(ControllerManager gs){
	CTable[] t={gs.indigenous,gs.alien};
	for(int i=0;i<t.length;i++){
	    Vector v=t[i].getRecords();
	    for(int j=0;j<v.size();j++){
		CRecord cr=(CRecord)v.get(j);
		cr.load=getLoad(cr.host);
		if(gs.debug)
		    System.out.println("load of "+cr.host+":"+cr.port+" is "+cr.load);
	    }
	}
    }

    // the number of users that the controller's status page shows
    public static String getLoad(String host){
	try{
	    // 8500 is the port StatusPage.PORT serves.
	    URL url=new URL("http://"+host+":8500/");
	    StringBuffer b=new StringBuffer();
	    BufferedReader rd=
		new BufferedReader(new InputStreamReader(url.openStream()));
	    String line;
	    while((line=rd.readLine())!=null){
		line=line.trim();
		if(line.length()>0){
		    b.append(line);
		    b.append("\n");}
	    }
	    rd.close();
	    String page=b.toString();
	    // Lines are trimmed and blank ones dropped. The value is the text between the <TD> inside
	    // the found label and the next </TD>: for <TR><TD>No of Users </TD><TD>3</TD></TR> that is
	    // 3. A connection or parse failure gives unknown.
	    int where1=page.indexOf("No of Users </TD><TD>");
	    if(where1<0)
		return "unknown";
	    int where2=page.indexOf("<TD>",where1);
	    int where3=page.indexOf("</TD>",where2);
	    if(where3<0)
		return "unknown";
	    return page.substring(where2+4,where3);
	}
	catch(Exception e){
	    return "unknown";
	}
    }
}
