/*
 * Sets up and runs the controller process. The constructor reads command-line options into public
 * fields, and it clears ok on -help, on an argument that fails to read, or when certificate and
 * signature counts differ. run does nothing when ok is false. Otherwise it binds the server
 * socket, starts the event thread and the status page, and gives each accepted socket its own
 * ControllerConnection thread. The member, interpreter and link tables here are shared by all of
 * those threads through this object. close ends the accept loop by closing the socket.
 */
package moses.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The controller: accepts members, other controllers and external agents on one port, and
 * judges every event of its members by their laws on one event thread.
 */
public class Controller {
	public String path;
	public String separator = System.getProperty("file.separator");
	public boolean pdebug;
	/** use the external engine (PInterpretor) in place of the embedded one */
	public boolean external;

	public String my_host;
	public int my_port = 9000;

	public boolean isCertified;
	public Vector controllerCert_list = new Vector();
	public Vector controllerSign_list = new Vector();

	public Random rand = new Random();
	public EventThread ethread = new EventThread(this);
	public MemberTable mtable = new MemberTable();
	/** law hash path -> Interpretor */
	public Hashtable itable = new Hashtable();
	/** open links to other controllers: "host:port" -> DataOutputStream (ControllerConnection) */
	Hashtable links = new Hashtable();

	ServerSocket serverSocket;
	com.sun.net.httpserver.HttpServer statusPage;
	boolean ok = true;

	public Controller(String[] args) {
		path = System.getProperty("user.dir");
		// An engine directory under the working directory becomes the default engine path; -p
		// replaces it.
		if (new File(path + separator + "engine").isDirectory())
			path = path + separator + "engine";
		try {
			// Options are matched by prefix with the value joined on, so -sp9001 sets port 9001
			// and -p/opt/engine sets the path; an unknown argument is reported and skipped.
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-help")) {
					System.out.println("Usage:\n" +
						" java Moses [-sp<port>] [-a<address>] [-p<path-to-engine-files>] [-debug] [-ext]" +
						" [-cert<certificate-file> -sign<signature-file>]..." +
						" \n <port> default value :9000" +
						" \n <address> the address it listens on and names its members by (short@address)," +
						" default value : this host's address" +
						" \n <path-to-engine-files> default value : <current dir>/engine" +
						" \n -debug prints the engine's queries and answers" +
						" \n -ext uses the external Prolog engine <path>/prolog in place of the embedded one" +
						" \n -cert / -sign a serialized LGICert of this controller and its signature (certified controller)");
					ok = false;
					return;
				}
				else if (args[i].startsWith("-sp"))
					my_port = Integer.parseInt(args[i].substring(3));
				else if (args[i].startsWith("-a"))
					my_host = args[i].substring(2);
				else if (args[i].startsWith("-p"))
					path = args[i].substring(2);
				else if (args[i].equals("-debug"))
					pdebug = true;
				else if (args[i].equals("-ext"))
					external = true;
				else if (args[i].startsWith("-cert")) {
					// Each -cert file holds one serialized object and each -sign file raw bytes;
					// the check after the loop compares only the two counts, and accept sends both
					// lists in the order given.
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(args[i].substring(5)));
					controllerCert_list.add(in.readObject());
					in.close();
				}
				else if (args[i].startsWith("-sign"))
					controllerSign_list.add(Files.readAllBytes(new File(args[i].substring(5)).toPath()));
				else
					System.out.println("Cannot understand argument " + args[i] + ". Skip.");
			}
			// Without -a, the host's own address is used both to bind and to complete member names
			// in adopt and create.
			if (my_host == null)
				my_host = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			System.out.println("Arguments incorrectly supplied: " + e);
			ok = false;
			return;
		}
		if (controllerCert_list.size() != controllerSign_list.size()) {
			System.out.println("Each -cert needs its -sign");
			ok = false;
			return;
		}
		// A controller that has certificates sends them to each member it accepts
		// (ControllerConnection.accept).
		isCertified = controllerCert_list.size() > 0;
	}

	public void run() {
		if (!ok)
			return;
		try {
			// Binding to my_host means only that interface accepts connections; 50 is the backlog
			// of pending connections.
			serverSocket = new ServerSocket(my_port, 50, InetAddress.getByName(my_host));
		} catch (Exception e) {
			System.out.println("Cannot listen on " + my_host + ":" + my_port + ": " + e);
			return;
		}
		System.out.println("Controller listens on " + my_host + ":" + my_port + ", engine files in " + path);
		// Started before the accept loop, so the thread is already running when the first
		// connection registers its member's queue.
		ethread.start();
		statusPage = StatusPage.start(this);
		while (true) {
			try {
				Socket s = serverSocket.accept();
				// Nagle's algorithm is turned off so small protocol messages go out at once.
				s.setTcpNoDelay(true);
				new ControllerConnection(s, this).start();
			} catch (Exception e) {
				// An accept failure while the socket is still open is ignored and the loop goes
				// on; once close has closed the socket, run returns.
				if (serverSocket.isClosed())
					return;
			}
		}
	}

	/** Stops accepting connections and the status page. */
	public void close() {
		try {
			// Closing the server socket makes the blocked accept in run throw, which ends run.
			serverSocket.close();
			statusPage.stop(0);
		} catch (Exception e) {
		}
	}
}
