package moses.rmi;

import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.Hashtable;

import moses.member.Answer;
import moses.member.Member;

/**
 * A member that carries remote calls: it answers the calls that arrive for the objects it
 * exports and hands replies to the calls it made. Calls and replies are Object messages
 * (MethodObj); other arriving messages are dropped.
 */
public class PMember extends Member {

	Hashtable objects = new Hashtable();   // oid -> LgiServerRef
	Hashtable replies = new Hashtable();   // callno -> reply MethodObj
	int calls = 0;
	boolean listening = false;

	public PMember(String lawURL, String chost, int cport, String name) {
		super(lawURL, chost, cport, name);
	}

	public int adopt(String pwd, String arg1) {
		int s = super.adopt(pwd, arg1);
		if (s == -1)
			listen();
		return s;
	}

	public int reconnect(String pwd) {
		int s = super.reconnect(pwd);
		if (s == -1)
			listen();
		return s;
	}

	/**
	 * Exports obj: the first object gets the hashCode of the member's long name as its id,
	 * each further one the next number.
	 */
	synchronized LgiServerRef export(LgiRemoteObject obj) throws RemoteException {
		if (longName == null)
			throw new ExportException("Member " + shortName + " has not adopted a law");
		int oid = longName.hashCode() + objects.size();
		LgiServerRef sref = new LgiServerRef(obj, this, oid);
		objects.put(new Integer(oid), sref);
		return sref;
	}

	/**
	 * Sends the call mo to member dest and waits for its reply.
	 */
	MethodObj call(MethodObj mo, String dest) throws RemoteException {
		Integer k;
		synchronized (replies) {
			if (!listening)
				throw new ConnectException("Member " + shortName + " is not connected");
			k = new Integer(mo.callno = ++calls);
		}
		if (!send_lg(mo, dest))
			throw new ConnectException("Cannot send the call to " + dest);
		synchronized (replies) {
			while (!replies.containsKey(k)) {
				if (!listening)
					throw new ConnectException("Connection closed before the reply from " + dest);
				try { replies.wait(); } catch (InterruptedException e) { throw new RemoteException("Call interrupted", e); }
			}
			return (MethodObj) replies.remove(k);
		}
	}

	/**
	 * Sends e back to sender as the reply to the call mo.
	 */
	void reply(MethodObj mo, Exception e, String sender) {
		mo.e = e;
		mo.fb = false;
		mo.nr = false;
		mo.args = null;
		send_lg(mo, sender);
	}

	private void listen() {
		synchronized (replies) {
			if (listening)
				return;
			listening = true;
		}
		new Thread() {
			public void run() {
				serve();
			}
		}.start();
	}

	/**
	 * Reads arriving messages until the connection closes: each call runs in a thread of its own,
	 * so that it may make calls too; each reply wakes its caller.
	 */
	void serve() {
		Answer a;
		while ((a = generic_receive_lg()) != null) {
			if (a.p_type != 2 || !(a.o_payload instanceof MethodObj))
				continue;
			final MethodObj mo = (MethodObj) a.o_payload;
			final String sender = a.source;
			if (mo.fb) {
				final LgiServerRef sref = (LgiServerRef) objects.get(new Integer(mo.oid));
				new Thread() {
					public void run() {
						if (sref == null)
							reply(mo, new NoSuchObjectException("No object " + mo.oid + " in " + longName), sender);
						else
							sref.dispatch(mo, sender);
					}
				}.start();
			} else {
				synchronized (replies) {
					replies.put(new Integer(mo.callno), mo);
					replies.notifyAll();
				}
			}
		}
		synchronized (replies) {
			listening = false;
			replies.notifyAll();
		}
	}
}
