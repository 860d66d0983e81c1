package moses.controller;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Iterator;

import moses.message.Message;

/**
 * Sending to members. Each message gets the member's next number and is kept until the member
 * acknowledges it; while the member is logged off it is only kept, and it is sent on reconnect.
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
			mr.unacked.add(new Object[] { new Integer(msg.seq_no), b });
			if (mr.conn_status == 0)
				write(mr, b);
		}
	}

	/** The member has all messages up to seq_no. */
	public static void ack(MemberRecord mr, int seq_no) {
		synchronized (mr) {
			Iterator i = mr.unacked.iterator();
			while (i.hasNext())
				if (((Integer) ((Object[]) i.next())[0]).intValue() <= seq_no)
					i.remove();
		}
	}

	/** Sends again what the member has not acknowledged (after a reconnect). */
	public static void resend(MemberRecord mr) {
		synchronized (mr) {
			Iterator i = mr.unacked.iterator();
			while (i.hasNext() && mr.conn_status == 0)
				write(mr, (byte[]) ((Object[]) i.next())[1]);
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

	static void write(MemberRecord mr, byte[] b) {
		try {
			mr.dos.write(b);
			mr.dos.flush();
		} catch (Exception e) {
			// the reading side sees the lost connection and reports it
		}
	}
}
