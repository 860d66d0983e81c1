/*
 * Tests drive a GenericConnection over a real loopback socket against a ControllerManager built
 * from a copy of manager.conf in a fresh temporary directory, so saving a password never writes
 * the source config. setUp hands the one accepted server-side socket to a started
 * GenericConnection and keeps the client end. Answers are read line by line: cmd takes the next
 * line with the prompt cut off, and until skips lines up to one with a given prefix. tearDown
 * kills any controller process that a record in the indigenous or pending table still holds.
 */
package moses.controllerManager;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.*;

public class GenericConnectionTest {
    File dir;
    ControllerManager gs;
    Socket client;
    BufferedReader in;
    PrintWriter out;

    @Before
    public void setUp() throws Exception {
	dir=Files.createTempDirectory("mgr").toFile();
	Files.copy(new File("moses/managerConf/manager.conf").toPath(),
		   new File(dir,"manager.conf").toPath());
	gs=new ControllerManager(0,dir.getPath(),"manager.conf",false);
	// Port 0 lets the system pick a free port; this socket only accepts the one connection and is
	// closed right after.
	ServerSocket ss=new ServerSocket(0);
	client=new Socket("127.0.0.1",ss.getLocalPort());
	new GenericConnection(ss.accept(),gs).start();
	ss.close();
	// A 20-second read timeout turns a missing answer into a failing test instead of a hang.
	client.setSoTimeout(20000);
	in=new BufferedReader(new InputStreamReader(client.getInputStream()));
	out=new PrintWriter(client.getOutputStream(),true);
	// Discards the first line the connection sends, so each cmd reads the answer to its own
	// command.
	in.readLine();
    }

    @After
    public void tearDown() throws Exception {
	client.close();
	// a controller started here must not outlive a failed assertion
	for(CTable t:new CTable[]{gs.indigenous,gs.pending})
	    for(Object o:t.getRecords())
		if(((CRecord)o).rexec!=null)
		    ((CRecord)o).rexec.killProcess();
    }

    // sends a command and returns the answer's first line, prompt taken off
    String cmd(String c) throws IOException {
	out.println(c);
	// Cuts as many characters as the prompt has, so the answer must begin with the prompt; a
	// closed stream gives null and a NullPointerException here.
	return in.readLine().substring(gs.dprompt.length());
    }

    @Test
    public void sessionLogsInAndSavesPassword() throws Exception {
	assertEquals("please login first",cmd("list"));
	assertEquals("login refused",cmd("login admin wrong"));
	assertEquals("login refused",cmd("login nobody moses"));
	assertEquals("logged in as admin",cmd("login admin moses"));
	assertEquals("password not changed",cmd("passwd wrong secret"));
	assertEquals("password changed",cmd("passwd moses secret"));
	// A fresh CfgReader re-reads the saved file, which shows that the new password reached disk
	// and that other settings such as dtype were kept.
	CfgReader saved=new CfgReader(new File(dir,"manager.conf").getPath(),gs);
	saved.run();
	assertTrue(saved.authenticate("admin","secret"));
	assertFalse(saved.authenticate("admin","moses"));
	assertEquals("prolog",saved.dtype);
	out.println("quit");
	// After quit a bare prompt comes back, and then the stream ends, which readLine reports as
	// null.
	assertEquals(gs.dprompt,in.readLine());
	assertNull(in.readLine());
    }

    // reads answers, past the controller's own output lines, up to the one that starts with the prefix
    String until(String prefix) throws IOException {
	String line;
	// replace is used rather than substring because the controller's own output lines need not
	// start with the prompt.
	while(!(line=in.readLine()).replace(gs.dprompt,"").startsWith(prefix))
	    ;
	return line.replace(gs.dprompt,"");
    }

    @Test
    public void startsListsTestsAndStopsAController() throws Exception {
	cmd("login admin moses");
	// Binding to port 0 and closing again finds a port that is free for the controller to listen
	// on; at holds host and port split by a space as list and test take them, while the start and
	// stop answers join them with a colon.
	ServerSocket free=new ServerSocket(0);
	String at="127.0.0.3 "+free.getLocalPort();
	free.close();
	gs.dhost="127.0.0.3";
	gs.dsport=""+free.getLocalPort();
	// The started controller gets the test class path, so it can load the same classes.
	gs.dpath=System.getProperty("surefire.test.class.path",System.getProperty("java.class.path"));
	out.println("start");
	assertEquals("controller started on "+at.replace(' ',':'),until("controller "));
	out.println("list");
	assertEquals("indigenous "+at+" load 0 test 0",until("indigenous"));
	out.println("test "+at);
	assertEquals("test returns 0",until("test returns"));
	out.println("stop "+at);
	assertEquals("exit sent to "+at.replace(' ',':'),until("exit sent"));
    }

    @Test
    public void aliensAndPendingControllers() throws Exception {
	cmd("login admin moses");
	assertEquals("registered",cmd("register 127.0.0.1 1"));
	assertEquals("already known",cmd("register 127.0.0.1 1"));
	// A registered alien has no load reported yet, so its load shows as unknown.
	assertEquals("alien 127.0.0.1 1 load unknown test 1",cmd("list"));
	assertEquals("no such controller started here",cmd("stop 127.0.0.1 1"));
	assertEquals("bad port",cmd("test 127.0.0.1 x"));
	assertEquals("dropped",cmd("drop 127.0.0.1 1"));
	assertEquals("no such controller started elsewhere",cmd("drop 127.0.0.1 1"));
	// a pending controller that fails its test stays pending
	CRecord cr=new CRecord("127.0.0.1",1,null);
	gs.pending.addRecord(cr);
	gs.tester.test_all(gs);
	assertTrue(cr.test<0);
	assertSame(cr,gs.pending.getRecord("127.0.0.1",1));
	assertNull(gs.indigenous.getRecord("127.0.0.1",1));
    }
}
