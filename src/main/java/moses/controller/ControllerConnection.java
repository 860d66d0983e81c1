/*
 * Serves one socket on its own thread, from its first message to its end. run reads the first
 * message and dispatches it: members are adopted or reconnected and then read by memberLoop, peer
 * controllers are read by peerLoop, and external-agent messages go to ExMemberConnection. A
 * member's socket, streams and connection status live in its MemberRecord, so a reconnect on
 * another connection takes them over and the old loop sees this when it exits. Most work is passed
 * to the member's event queue, mr.et. The static forward, create and sendMsgWithHostPort serve
 * traffic between controllers, and the last keeps one outgoing link per host and port in
 * Controller.links.
 */
package moses.controller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import moses.controlState.Term;
import moses.message.Message;
import moses.util.Tools;

/**
 * One connection to the controller. Its first message tells what it is: a member adopting (5)
 * or reconnecting (6), another controller (12, 15, 16), or an external agent (17, 18, 19, 30).
 */
public class ControllerConnection extends Thread {
	/** adopt / reconnect answers besides -1 (accepted) */
	public static final int UNKNOWN_MEMBER = 1, WRONG_PASSWORD = 2;
	/**
	 * Sent as the status of a type 10 answer, and also returned by create.
	 */
	public static final int NAME_TAKEN = 101, LAW_INVALID = 102;

	Socket s;
	Controller c;
	DataInputStream dis;
	DataOutputStream dos;
	/**
	 * The member served, set by connect; it stays null for peer and external-agent connections.
	 */
	MemberRecord mr;

	public ControllerConnection(Socket s, Controller c) {
		this.s = s;
		this.c = c;
	}

	public void run() {
		try {
			dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			Message m = new Message();
			m.read(dis);
			switch (m.type) {
				case 5:
					if (adopt(m))
						memberLoop();
					break;
				case 6:
					if (reconnect(m))
						memberLoop();
					break;
				case 12:
				case 15:
				case 16:
					peerLoop(m);
					break;
				case 17:
				case 18:
				case 19:
				case 30:
					ExMemberConnection.receive(m, c);
					break;
			}
		} catch (Exception e) {
		}
		// A socket the member record still holds is left to memberLoop and the controller to
		// close; any other socket is closed here.
		if (mr == null || mr.s != s)
			close(s);
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (Exception e) {
		}
	}

	void answer(int status) throws Exception {
		Message r = new Message();
		r.type = 10;
		r.status = status;
		r.write(dos);
	}

	/** type 11 with the controller's certificates on a certified controller, else status -1 */
	void accept() throws Exception {
		if (!c.isCertified) {
			answer(-1);
			return;
		}
		Message r = new Message();
		r.type = 11;
		r.cert_number = c.controllerCert_list.size();
		r.cert_list = c.controllerCert_list;
		r.sign_number = c.controllerSign_list.size();
		r.sign_list = c.controllerSign_list;
		r.write(dos);
	}

	/**
	 * Moves the member onto this socket, so later replies through its streams go to this
	 * connection; 0 is the status that memberLoop and reconnect treat as open. Both callers hold
	 * the record's lock.
	 */
	void connect(MemberRecord mr) {
		mr.s = s;
		mr.dis = dis;
		mr.dos = dos;
		mr.conn_status = 0;
		this.mr = mr;
	}

	boolean adopt(Message m) throws Exception {
		String name = Tools.addr(m.source, c.my_host);
		// the law and the keys it names are read before the table is locked
		PreparedLaw pl = new PreparedLaw(m.law, m.l_type);
		// Only a law with status 20 gets a record. The answer is then NAME_TAKEN, LAW_INVALID, the
		// record's own status when that is not 20, or whatever load returns.
		MemberRecord r = pl.status == 20 ? new MemberRecord(name, m.pwd, pl, c) : null;
		// The name check, the interpreter load and the insert share one lock on the member table,
		// so two adopts of the same name cannot both succeed.
		synchronized (c.mtable) {
			int status = -1;
			if (c.mtable.get(name) != null)
				status = NAME_TAKEN;
			else if (r == null)
				status = LAW_INVALID;
			else
				status = r.status != 20 ? r.status : load(r);
			if (status != -1) {
				answer(status);
				return false;
			}
			c.mtable.put(name, r);
		}
		// The record's lock is the one reconnect takes, so switching the socket and sending the
		// answer cannot interleave with a reconnect.
		synchronized (r) {
			connect(r);
			accept();
		}
		// The member's queue is registered with the event thread before the first event is put on
		// it.
		c.ethread.add_list(r.et);
		r.et.put(new Event(7, new CertVerifierList(m, r), r));
		return true;
	}

	/** Gives the member its law's interpreter: -1, or the engine's failing status. */
	static int load(MemberRecord r) {
		// All members of a law share one interpreter, keyed by hash path, and incr counts them; a
		// failed make is not stored, so the next member tries again.
		synchronized (r.controller.itable) {
			Interpretor in = (Interpretor) r.controller.itable.get(r.pl.lawhash_path);
			if (in == null) {
				in = Interpretor.make(r.pl, r.controller);
				if (in.status != 20)
					return in.status;
				r.controller.itable.put(r.pl.lawhash_path, in);
			}
			in.incr();
			r.interpretor = in;
			return -1;
		}
	}

	boolean reconnect(Message m) throws Exception {
		MemberRecord r = c.mtable.getMember(m.source);
		if (r == null || r.conn_status == 3) {
			answer(UNKNOWN_MEMBER);
			return false;
		}
		// A wrong password answers WRONG_PASSWORD and leaves the current connection untouched.
		if (!r.pwd.equals(m.pwd)) {
			answer(WRONG_PASSWORD);
			return false;
		}
		synchronized (r) {
			// An old connection that is still open is closed; its memberLoop then finds mr.s
			// changed and returns without a disconnect event.
			if (r.conn_status == 0)
				close(r.s);
			connect(r);
			accept();
			// IO.resend runs after the accept answer and writes on the new streams.
			IO.resend(r);
		}
		r.et.put(new Event(11, m, r));
		return true;
	}

	void memberLoop() {
		while (true) {
			Message m = new Message();
			try {
				m.read(dis);
			} catch (Exception e) {
				break;
			}
			switch (m.type) {
				case 0:
				case 1:
					// The source is replaced with the member's full name, whatever the member
					// sent.
					m.source = mr.full_name;
					mr.et.put(new Event(2, m, mr));
					break;
				case 2:
					IO.ack(mr, m.seq_no);
					break;
				case 3:
				case 4: {
					CertVerifier cv = new CertVerifier(m, mr);
					Message r = new Message();
					r.type = 9;
					r.status = cv.status;
					// The type 9 reply goes out first, and only a status of 0 sends the verifier
					// on to the event queue.
					IO.reply(mr, r);
					if (cv.status == 0)
						mr.et.put(new Event(6, cv, mr));
					break;
				}
				case 7:
					if (mr.test_status == 1)
						test(m);
					break;
				case 8: {
					Message r = new Message();
					r.type = 20;
					r.status = 1;
					// The password changes only when opwd matches; the reply carries 0 on success
					// and 1 otherwise.
					if (mr.pwd.equals(m.opwd)) {
						mr.pwd = m.pwd;
						r.status = 0;
					}
					IO.reply(mr, r);
					break;
				}
			}
		}
		// On a real drop the status becomes 2 and event 14 is queued; reconnect then sees a status
		// other than 0 and does not close this socket again.
		synchronized (mr) {
			// a socket closed here was closed by the controller (logoff, quit, a newer connection)
			if (mr.s != s || mr.conn_status != 0 || s.isClosed())
				return;
			mr.conn_status = 2;
			close(s);
		}
		mr.et.put(new Event(14, null, mr));
	}

	/** Sends the member the do-list and rule that its law gives an event, or its repertoire. */
	void test(Message m) {
		Vector v = mr.interpretor.testEvent(mr, m.arg1, m.arg2);
		String result = "[]";
		// Element 2, when present, is sent as it is; otherwise element 0 is the do-list and
		// element 1 the rule, sent as "[op1,op2] rule", and with neither the reply is [].
		if (v != null && v.get(2) != null)
			result = (String) v.get(2);
		else if (v != null && v.get(0) != null) {
			Vector ops = (Vector) v.get(0);
			StringBuffer b = new StringBuffer("[");
			for (int i = 0; i < ops.size(); i++)
				b.append(i > 0 ? "," : "").append(DoOperation.optoString((DoOperation) ops.get(i)));
			result = b.append("] ").append(v.get(1)).toString();
		}
		Message r = new Message();
		r.type = 0;
		r.p_type = 0;
		r.source = "controller";
		r.dest = mr.full_name;
		r.s_payload = result;
		IO.send_client(mr, r);
	}

	/** Messages from another controller: forwarded messages, create requests, failure reports. */
	void peerLoop(Message m) throws Exception {
		while (true) {
			switch (m.type) {
				case 12: {
					int err = forward(m, c);
					// 90 means delivered, 91 and 92 name their cause, and any other code is a
					// generic failure; the report goes back on this same socket.
					if (err != 90)
						fail(m, 12, err == 91 ? "destinationInvalid" : err == 92 ? "destinationLawMismatch"
							: "genericForwardFailure");
					break;
				}
				case 15: {
					int err = create(m, c);
					if (err != 100)
						fail(m, 15, err == NAME_TAKEN ? "nameAlreadyIn" : err == LAW_INVALID ? "lawInvalid" : err == 103
							? "csInvalid" : "genericCreateFailure");
					break;
				}
				case 16: {
					MemberRecord r = c.mtable.getMember(m.source);
					if (r != null)
						r.et.put(new Event(m.ex_po == 15 ? 10 : 9, m, r));
					break;
				}
			}
			m = new Message();
			m.read(dis);
		}
	}

	void fail(Message m, int ex_po, String cause) throws Exception {
		// The request itself becomes the type 16 report; null hash fields become empty, and
		// d_hash_number is set to the path length so count and list agree.
		m.type = 16;
		m.ex_po = ex_po;
		m.fcause = cause;
		if (m.d_hash == null)
			m.d_hash = "";
		if (m.d_hash_path == null)
			m.d_hash_path = new Vector();
		m.d_hash_number = m.d_hash_path.size();
		// On an outgoing link, this reader thread and senders in sendMsgWithHostPort write the
		// same stream, so both lock it.
		synchronized (dos) {
			m.write(dos);
		}
	}

	/** Hands a forwarded message to a member of this controller: 90, or 91 / 92. */
	public static int forward(Message msg, Controller controller) {
		MemberRecord r = controller.mtable.getMember(msg.dest);
		if (r == null || r.conn_status == 3)
			return 91;
		// The sender must name the same law hash as the member's law; a copy of the message is
		// what gets queued.
		if (msg.d_hash == null || !msg.d_hash.equals(r.pl.lawhash))
			return 92;
		r.et.put(new Event(3, msg.copy(), r));
		return 90;
	}

	/** Creates a member here for a create request: 100, or 101 / 102 / 103. */
	public static int create(Message msg, Controller controller) {
		// A destination without '@' is completed with this controller's host.
		String name = msg.dest.indexOf('@') < 0 ? Tools.addr(msg.dest, controller.my_host) : msg.dest;
		PreparedLaw pl = new PreparedLaw(msg.law, msg.l_type);
		MemberRecord r = pl.status == 20 ? new MemberRecord(name, msg.pwd, pl, controller) : null;
		synchronized (controller.mtable) {
			if (controller.mtable.get(name) != null)
				return NAME_TAKEN;
			if (r == null)
				return LAW_INVALID;
			// When arg1 is not empty it must parse as a term, or the result is 103, reported as
			// csInvalid.
			if (msg.arg1 != null && msg.arg1.length() > 0 && Term.getTerm(msg.arg1) == null)
				return 103;
			// Unlike adopt, a failing record status or engine status is reported here as
			// LAW_INVALID.
			if (r.status != 20 || load(r) != -1)
				return LAW_INVALID;
			controller.mtable.put(name, r);
		}
		controller.ethread.add_list(r.et);
		r.et.put(new Event(8, msg, r));
		return 100;
	}

	/**
	 * Sends a message (12 or 15) to the controller at host:port over a kept link; a failure there
	 * comes back on the link as type 16. 95 when sent, 94 when the controller is unreachable.
	 */
	public static int sendMsgWithHostPort(Controller controller, String host, int port, Message msg, MemberRecord mr) {
		String key = host + ":" + port;
		Hashtable links = controller.links;
		// Two tries: a failed write drops the cached link so the second try opens a new socket,
		// while a failure to connect returns 94 at once.
		for (int tries = 0; tries < 2; tries++) {
			DataOutputStream out;
			// The lock on links also covers connecting, so concurrent senders to one host and port
			// share a single socket.
			synchronized (links) {
				out = (DataOutputStream) links.get(key);
				if (out == null) {
					try {
						Socket s = new Socket(host, port);
						s.setTcpNoDelay(true);
						ControllerConnection link = new ControllerConnection(s, controller);
						link.dis = new DataInputStream(new BufferedInputStream(s.getInputStream()));
						out = link.dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
						links.put(key, out);
						// The reader starts only after the link is in the table, so its cleanup
						// can find the link there.
						link.startLink(key);
					} catch (Exception e) {
						return 94;
					}
				}
			}
			try {
				synchronized (out) {
					msg.write(out);
				}
				return 95;
			} catch (Exception e) {
				links.remove(key);
			}
		}
		return 94;
	}

	/** Reads the failure reports that come back on an outgoing link. */
	void startLink(final String key) {
		new Thread() {
			public void run() {
				try {
					Message m = new Message();
					m.read(dis);
					peerLoop(m);
				} catch (Exception e) {
				}
				synchronized (c.links) {
					// The entry is removed only if it still holds this link's stream, so a
					// replacement link opened after a failed write is kept.
					if (c.links.get(key) == dos)
						c.links.remove(key);
				}
				close(s);
			}
		}.start();
	}
}
