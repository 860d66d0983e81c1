package moses.controller;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Iterator;

import moses.message.Message;

/**
 * Sending to members. Each message gets the member's next number; a message that cannot be
 * written, the member being logged off, is held and sent when the member reconnects.
 */
public class IO {

	public static void send_client(MemberRecord mr, Message msg) {
		synchronized (mr) {
			byte[] b;
			try {
				msg.seq_no = ++mr.seq_no;
				if (msg.type == 1 && msg.s_lname == null)
					msg.s_lname = "";
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				synchronized (msg) {
					msg.write(new DataOutputStream(bytes));
				}
				b = bytes.toByteArray();
			} catch (Exception e) {
				System.out.println("Cannot send to " + mr.full_name + ": " + e);
				return;
			}
			if (mr.conn_status != 0 || !write(mr, b))
				mr.held.add(new Object[] { new Integer(msg.seq_no), b });
		}
	}

	/** The member has all messages up to seq_no. */
	public static void ack(MemberRecord mr, int seq_no) {
		synchronized (mr) {
			Iterator i = mr.held.iterator();
			while (i.hasNext())
				if (((Integer) ((Object[]) i.next())[0]).intValue() <= seq_no)
					i.remove();
		}
	}

	/** Sends what was held while the member was logged off (after a reconnect). */
	public static void resend(MemberRecord mr) {
		synchronized (mr) {
			Iterator i = mr.held.iterator();
			while (i.hasNext() && write(mr, (byte[]) ((Object[]) i.next())[1]))
				i.remove();
		}
	}

	/** A reply of the controller (9, 10, 11, 20), not numbered and not kept. */
	public static void reply(MemberRecord mr, Message msg) {
		synchronized (mr) {
			try {
				msg.write(mr.dos);
			} catch (Exception e) {
			}
		}
	}

	static boolean write(MemberRecord mr, byte[] b) {
		try {
			mr.dos.write(b);
			mr.dos.flush();
			return true;
		} catch (Exception e) {
			// the reading side sees the lost connection and reports it
			return false;
		}
	}
}
