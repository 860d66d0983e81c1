package moses.controller;

import java.io.DataOutputStream;
import java.net.Socket;

import moses.message.Message;

/**
 * External agents: their messages (17 plain, 18 with the member's password, 19 with a
 * certificate and signature, 30 from a certified controller) become submitted events of the
 * member they name; release sends a message to an agent's host and port.
 */
public class ExMemberConnection {

	public static void receive(Message m, Controller c) {
		MemberRecord mr = c.mtable.getMember(m.dest);
		if (mr == null || mr.conn_status == 3) {
			System.out.println("External message to unknown member " + m.dest + " dropped");
			return;
		}
		if (m.type == 18 && !mr.pwd.equals(m.pwd))
			return;
		if (m.type == 19 && new CertVerifier(m, mr).status != 0)
			return;
		mr.et.put(new Event(5, m, mr));
	}

	/** 95 when sent, 94 when the agent cannot be reached. */
	public static int sendMsgWithHostPort(Controller controller, String host, int port, Message msg) {
		try {
			Socket s = new Socket(host, port);
			try {
				msg.write(new DataOutputStream(s.getOutputStream()));
			} finally {
				s.close();
			}
			return 95;
		} catch (Exception e) {
			return 94;
		}
	}
}
