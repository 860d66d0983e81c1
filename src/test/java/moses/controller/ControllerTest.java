package moses.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import moses.member.Agent;
import moses.member.Answer;
import moses.member.Member;
import moses.member.Receiver;
import moses.security.LGICert;
import moses.security.Secu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ControllerTest {
	/**
	 * LAW names the hash of this public key as authority ca, so certificates signed with CA's
	 * private key count as issued by that authority.
	 */
	static final KeyPair CA = keys();
	/**
	 * Most clauses deliver a word back to Self, which the tests read with next. stateChanged sends
	 * changed(RList,AList), and the exception clauses deliver the cause to Self. That is how
	 * destinationInvalid and nameAlreadyIn reach the sender.
	 */
	static final String LAW = "law(t,language(prolog)).\ninitialCS([n(0)]).\n"
		+ "authority(ca,keyHash('" + Secu.getHashOfKey(CA.getPublic()) + "')).\n"
		+ "certified(issuer(ca),subject(S),attributes(A)) :- do(deliver(Self,A,Self)).\n"
		+ "adopted(par(A),cert(C)) :- do(deliver(Self,adopted,Self)).\n"
		+ "sent(X,getCS,Y) :- do(discloseCS(all)).\n"
		+ "sent(X,oblige,Y) :- do(imposeObligation(ping,1)), do(incr(n(_),1)).\n"
		+ "sent(X,logoff,Y) :- do(setPassword(null)).\n"
		+ "sent(X,test,Y) :- do(enterTest).\n"
		+ "sent(X,make(N,H),Y) :- do(create(name(N),password(p),host(H),law(t),arg(none))).\n"
		+ "created(par(A)) :- do(deliver(Self,created,Self)).\n"
		+ "exception(create(name(N),arg(A)),C) :- do(deliver(Self,C,Self)).\n"
		+ "sent(X,out(P),Y) :- do(release(X,hello,['127.0.0.1',P])).\n"
		+ "sent(X,op(O),Y) :- do(O).\n"
		+ "stateChanged :- do(deliver(Self,changed(RList,AList),Self)).\n"
		+ "sent(X,M,Y) :- do(forward).\n"
		+ "arrived(X,M,Y) :- do(deliver).\n"
		+ "submitted(X,M,Y) :- do(deliver).\n"
		+ "obligationDue(ping) :- do(deliver(Self,due,Self)).\n"
		+ "exception(forward(X,M,Y),C) :- do(deliver(Self,C,Self)).\n"
		+ "disconnected :- do(quit).\n";
	public static int port;
	static Controller c;
	static Process other;

	@BeforeClass
	public static void start() throws Exception {
		port = freePort();
		// The address given with -a tells controllers on the shared port apart. -p gives the
		// engine directory's absolute path.
		c = new Controller(new String[] { "-sp" + port, "-a127.0.0.1", "-p" + new File("engine").getAbsolutePath() });
		Thread t = new Thread() {
			public void run() {
				c.run();
			}
		};
		t.setDaemon(true);
		t.start();
		// The test returns only once the controller accepts connections, or once waitFor gives up.
		waitFor("127.0.0.1");
	}

	@AfterClass
	public static void stop() {
		c.close();
		if (other != null)
			other.destroy();
	}

	static KeyPair keys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Port 0 lets the system choose a free port. The socket is closed before the number is used,
	 * so another program could still take that port in between.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/**
	 * Tries 100 times with 200 ms pauses, about 20 seconds, then returns without error; a test
	 * then fails at its first connection.
	 */
	static void waitFor(String host) {
		for (int i = 0; i < 100; i++)
			try {
				new Socket(host, port).close();
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
				}
			}
	}

	static Member adopt(String name, String host) {
		Member m = new Member(LAW, 1, host, port, name);
		// -1 is the success code of adopt. The first message is the one the law's adopted clause
		// delivers to Self.
		assertEquals(-1, m.adopt("pw", "none"));
		assertEquals("adopted", next(m));
		return m;
	}

	static String next(final Member m) {
		try {
			// The blocking receive runs on a fresh single-thread executor, so get can time out
			// after 30 seconds. A timeout leaves that thread waiting.
			Answer a = Executors.newSingleThreadExecutor().submit(new Callable<Answer>() {
				public Answer call() {
					return m.generic_receive_lg();
				}
			}).get(30, TimeUnit.SECONDS);
			return a.s_payload;
		} catch (Exception e) {
			throw new AssertionError("nothing arrived");
		}
	}

	@Test
	public void membersExchangeMessagesBothWays() {
		Member a = adopt("a1", "127.0.0.1"), b = adopt("b1", "127.0.0.1");
		a.send_lg("hi", b.longName);
		assertEquals("hi", next(b));
		b.send_lg("back", a.longName);
		assertEquals("back", next(a));
		a.close();
		b.close();
	}

	@Test
	public void socketAgentsOverTelnet() throws Exception {
		File law = File.createTempFile("law", ".pl");
		law.deleteOnExit();
		FileOutputStream out = new FileOutputStream(law);
		out.write(LAW.getBytes());
		out.close();
		BufferedReader[] in = new BufferedReader[2];
		PrintWriter[] typed = new PrintWriter[2];
		for (int i = 0; i < 2; i++) {
			final String[] args = { "" + freePort(), "127.0.0.1", "" + port, law.getPath(), "sa" + i, "none" };
			Thread t = new Thread() {
				public void run() {
					try {
						// Any failure of the agent is dropped here and shows up later as a failed
						// connection or read.
						Class.forName("SocketAgent").getMethod("main", String[].class).invoke(null, (Object) args);
					} catch (Exception e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
			Thread.sleep(3000); // adopted is delivered before any telnet session connects
			Socket s = new Socket("127.0.0.1", Integer.parseInt(args[0]));
			// A 30-second read timeout turns a missing line into an exception instead of a hang.
			s.setSoTimeout(30000);
			in[i] = new BufferedReader(new InputStreamReader(s.getInputStream()));
			typed[i] = new PrintWriter(s.getOutputStream(), true);
			// A telnet session first reads "200" and then the agent's long name. A typed line
			// "dest text" sends text to dest.
			assertEquals("200", in[i].readLine());
			assertEquals("sa" + i + "@127.0.0.1", in[i].readLine());
		}
		typed[0].println("sa1@127.0.0.1 hello there");
		assertEquals("hello there", in[1].readLine());
		typed[1].println("sa0@127.0.0.1 back");
		assertEquals("back", in[0].readLine());
		Member m = adopt("a11", "127.0.0.1");
		// A byte payload from a Member reaches the telnet session as the text line "bytes".
		m.send_lg("bytes".getBytes(), "sa1@127.0.0.1");
		assertEquals("bytes", in[1].readLine());
		m.close();
	}

	@Test
	public void controlStateAndObligation() {
		Member a = adopt("a2", "127.0.0.1");
		// oblige imposes obligation ping with delay 1 and raises n from 0 to 1. "due" arrives when
		// the obligation fires, and getCS then discloses [n(1)].
		a.send_lg("oblige", "x@127.0.0.1");
		assertEquals("due", next(a));
		a.send_lg("getCS", "x@127.0.0.1");
		assertEquals("[n(1)]", next(a));
		a.close();
	}

	@Test
	public void repealedStateObligationIsNotReported() {
		Member a = adopt("a10", "127.0.0.1");
		// The op(O) clause runs any operation sent to it. k and n are watched, then n is released,
		// so the increment of n causes no report. Adding k(1) gives changed([],[k(1)]): nothing
		// removed, k(1) added.
		a.send_lg("op(imposeStateObligation([k(_),n(_)]))", "x@127.0.0.1");
		a.send_lg("op(repealStateObligation([n(_)]))", "x@127.0.0.1");
		a.send_lg("op(incr(n(_),1))", "x@127.0.0.1");
		a.send_lg("op(add(k(1)))", "x@127.0.0.1");
		assertEquals("changed([],[k(1)])", next(a));
		a.close();
	}

	@Test
	public void externalAgentInAndReleaseOut() throws Exception {
		Member a = adopt("a3", "127.0.0.1");
		int agentPort = freePort();
		// Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
		// JVM's own class path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		final Process agent = new ProcessBuilder("java", "-cp", cp, "ExternalAgent", "" + agentPort).redirectErrorStream(true).start();
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				agent.destroy(); // ends the wait below if nothing is released
			}
		}, 30000);
		try {
			PrintWriter typed = new PrintWriter(agent.getOutputStream(), true);
			// A line "longName:port text" typed on ExternalAgent's input sends text to that
			// member.
			typed.println(a.longName + ":" + port + " ext");
			assertEquals("ext", next(a));
			// The law's release sends hello to the agent listening on agentPort. The loop below
			// skips other output until the agent prints the source and hello, or until its output
			// ends.
			a.send_lg("out(" + agentPort + ")", "x@127.0.0.1");
			BufferedReader shown = new BufferedReader(new InputStreamReader(agent.getInputStream()));
			String line;
			while ((line = shown.readLine()) != null && !line.equals(a.longName + " hello"))
				;
			assertEquals(a.longName + " hello", line);
		} finally {
			agent.destroy();
			a.close();
		}
	}

	@Test(timeout = 60000)
	public void certificateOfTheLawsAuthority() throws Exception {
		KeyPair k = keys();
		// A certificate signed by CA for a fresh key, with attributes role(admin).
		LGICert cert = new LGICert(CA.getPublic(), k.getPublic(), "role(admin)", CA.getPrivate());
		Member atOnce = new Member(LAW, 1, "127.0.0.1", port, "b7");
		assertEquals(-1, atOnce.adopt("pw", "none"));
		// b7 sends the certificate right after adopt without reading "adopted" first, and still
		// gets 0.
		assertEquals(0, atOnce.sendCertificate(cert));
		atOnce.close();
		Member a = adopt("a7", "127.0.0.1");
		assertEquals(0, a.sendCertificate(cert));
		// The certified clause delivers the attributes to Self.
		assertEquals("role(admin)", next(a));
		KeyPair other = keys();
		// An issuer key not named in the law is expected to give 5.
		assertEquals(5, a.sendCertificate(new LGICert(other.getPublic(), k.getPublic(), "role(admin)", other.getPrivate())));
		a.close();
	}

	@Test
	public void certifiedControllerSendsItsCertificate() throws Exception {
		KeyPair k = keys();
		LGICert cert = new LGICert(CA.getPublic(), k.getPublic(), "controller", CA.getPrivate());
		File cf = File.createTempFile("cert", ""), sf = File.createTempFile("sign", "");
		ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(cf));
		o.writeObject(cert);
		o.close();
		FileOutputStream f = new FileOutputStream(sf);
		// The controller's certificate file and signature file are the pair
		// Secu.verifyControllerCert checks against an authority key. The signature is the
		// subject's private-key signature over the certificate content.
		f.write(Secu.signCertificate(cert, k.getPrivate()));
		f.close();
		final Controller cc = new Controller(new String[] { "-sp" + port, "-a127.0.0.3", "-cert" + cf, "-sign" + sf });
		new Thread() {
			public void run() {
				cc.run();
			}
		}.start();
		waitFor("127.0.0.3");
		// A member that supplies an unrelated authority key is expected to get 8. One that
		// supplies CA's key adopts with -1.
		assertEquals(8, new Member(LAW, 1, "127.0.0.3", port, "d8", keys().getPublic()).adopt("pw", "none"));
		assertEquals(-1, new Member(LAW, 1, "127.0.0.3", port, "e8", CA.getPublic()).adopt("pw", "none"));
		cc.close();
	}

	@Test
	public void externalEngine() {
		// -ext switches this controller to an external engine. The test checks that members under
		// LAW and under a second law u work side by side on it.
		final Controller ce = new Controller(new String[] { "-sp" + port, "-a127.0.0.4", "-ext",
			"-p" + new File("engine").getAbsolutePath() });
		new Thread() {
			public void run() {
				ce.run();
			}
		}.start();
		waitFor("127.0.0.4");
		Member a = adopt("a9", "127.0.0.4"), b = adopt("b9", "127.0.0.4");
		a.send_lg("hi", b.longName);
		assertEquals("hi", next(b));
		Member u = new Member("law(u,language(prolog)).\nsent(X,M,Y) :- do(deliver(Self,own,Self)).\n", 1, "127.0.0.4", port, "u9");
		assertEquals(-1, u.adopt("pw", "none"));
		u.send_lg("hi", b.longName);
		// u's own sent clause applies to u, while a's later message to b is still forwarded under
		// LAW.
		assertEquals("own", next(u));
		a.send_lg("again", b.longName);
		assertEquals("again", next(b));
		u.close();
		a.close();
		b.close();
		ce.close();
	}

	@Test
	public void refusedAdoptsAndReconnect() {
		Member a = adopt("a4", "127.0.0.1");
		// A second adopt under a connected member's name, and law text that does not parse, are
		// refused with the controller's codes. Reconnecting with a bad password is refused as
		// well.
		assertEquals(ControllerConnection.NAME_TAKEN, new Member(LAW, 1, "127.0.0.1", port, "a4").adopt("pw", "none"));
		assertEquals(ControllerConnection.LAW_INVALID, new Member("law(x,(", 1, "127.0.0.1", port, "z4").adopt("pw", "none"));
		a.send_lg("hi", "nobody@127.0.0.1");
		assertEquals("destinationInvalid", next(a));
		assertEquals(ControllerConnection.WRONG_PASSWORD, new Member(LAW, 1, "127.0.0.1", port, "a4").reconnect("bad"));
		a.close();
	}

	@Test
	public void receiverGoesOnAfterAFailedMessage() throws Exception {
		Member a = adopt("a13", "127.0.0.1");
		final LinkedBlockingQueue<String> handled = new LinkedBlockingQueue<String>();
		// processReply throws on "bad". Receiving "good" afterwards shows that one failing message
		// does not stop the Receiver.
		new Receiver(new Agent() {
			public void processRequest(Member m, String req, String receiver) {
			}
			public void processReply(Member m, String reply) {
				if (reply.equals("bad"))
					throw new IllegalStateException(reply);
				handled.add(reply);
			}
			public void processReply(Member m, byte[] reply) {
			}
			public void processReply(Member m, Object reply) {
			}
		}, a).start();
		a.send_lg("bad", a.longName);
		a.send_lg("good", a.longName);
		assertEquals("good", handled.poll(30, TimeUnit.SECONDS));
		a.close();
	}

	@Test
	public void passwordChangeWhileMessagesArrive() throws Exception {
		// b's messages to a arrive while a awaits the replies to its password changes
		final Member a = adopt("a12", "127.0.0.1"), b = adopt("b12", "127.0.0.1");
		Executors.newSingleThreadExecutor().submit(new Runnable() {
			public void run() {
				for (int i = 0; i < 2000; i++)
					b.send_lg("m" + i, a.longName);
			}
		});
		assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(new Callable<Integer>() {
			public Integer call() {
				int r = 0;
				for (int i = 0; i < 500; i++)
					r += a.changePassword("pw", "pw");
				return r;
			}
		}).get(30, TimeUnit.SECONDS));
		a.close();
		b.close();
	}

	@Test
	public void loggedOffMemberGetsHeldMessagesOnReconnect() {
		Member a = adopt("a6", "127.0.0.1"), b = adopt("b6", "127.0.0.1");
		// The first argument is the new password and the second the old one. "bad" is not the
		// current password, so 1 is returned; pw to pw2 returns 0.
		assertEquals(1, a.changePassword("pw3", "bad"));
		assertEquals(0, a.changePassword("pw2", "pw"));
		// a logs off. b's message to a is held and is delivered first after a reconnects with pw2.
		a.send_lg("logoff", "x@127.0.0.1");
		b.send_lg("held", a.longName);
		b.send_lg("test", "x@127.0.0.1");
		assertEquals("testModeEntered", next(b));
		// In test mode the reply describes the evaluated event and starts with its do-list, here
		// [forward].
		b.test("sent(b,hi,c)", "use_current");
		assertTrue(next(b).startsWith("[forward] "));
		assertEquals(-1, a.reconnect("pw2"));
		assertEquals("held", next(a));
		a.close();
		b.close();
	}

	@Test
	public void forwardBetweenControllers() throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		other = new ProcessBuilder("java", "-cp", cp, "Moses", "-sp" + port, "-a127.0.0.2",
			"-p" + new File("engine").getAbsolutePath()).redirectErrorStream(true)
			.redirectOutput(new File("target/controller2.log")).start();
		waitFor("127.0.0.2");
		Member a = adopt("a5", "127.0.0.1"), c2 = adopt("c5", "127.0.0.2");
		a.send_lg("far", c2.longName);
		assertEquals("far", next(c2));
		c2.send_lg("near", a.longName);
		assertEquals("near", next(a));
		a.send_lg("lost", "ghost@127.0.0.2");
		assertEquals("destinationInvalid", next(a));
		// make asks the law to create n5 with password p on the other controller. Creation does
		// not finish within the send, so the loop retries reconnect for up to 50 tries of 200 ms
		// until it returns -1.
		a.send_lg("make(n5,'127.0.0.2')", "x@127.0.0.1");
		Member n = new Member(LAW, 1, "127.0.0.2", port, "n5");
		for (int i = 0; i < 50 && n.reconnect("p") != -1; i++)
			Thread.sleep(200);
		assertEquals("created", next(n));
		// A second create of the same name comes back through the exception clause as
		// nameAlreadyIn.
		a.send_lg("make(n5,'127.0.0.2')", "x@127.0.0.1");
		assertEquals("nameAlreadyIn", next(a));
		n.close();
		a.close();
		c2.close();
	}
}
