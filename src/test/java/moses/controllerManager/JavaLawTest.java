/*
 * Runs laws written in Java on a controller shared with ControllerTest, which is started once
 * before the class and stopped once after it. arrived blocks until the member's next message and
 * returns its string payload.
 */
package moses.controllerManager;

import static org.junit.Assert.assertEquals;


import moses.controller.ControllerTest;
import moses.member.Member;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JavaLawTest {
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		ControllerTest.start();
		port = ControllerTest.port;
	}

	@AfterClass
	public static void stop() {
		ControllerTest.stop();
	}

	static String arrived(Member m) {
		return m.generic_receive_lg().s_payload;
	}

	@Test(timeout = 60000)
	public void testjavaShowsItsControlStateAndForwards() {
		// The law text is taken from the testjava field of a CTest built only to get it.
		String law = new CTest(null, "127.0.0.1", "testjava", "", null, port).testjava;
		Member a = new Member(law, 1, "127.0.0.1", port, "ja"), b = new Member(law, 1, "127.0.0.1", port, "jb");
		// adopt returns -1 when the law is taken, and 102 when the Java law class does not
		// compile, as the last test shows.
		assertEquals(-1, a.adopt("pw", "none"));
		assertEquals(-1, b.adopt("pw", "none"));
		assertEquals("adopted", arrived(a));
		a.send_lg("getCS", "x@127.0.0.1");
		// The law answers getCS with the sender's control state, which holds test(0) here.
		assertEquals("[test(0)]", arrived(a));
		b.send_lg("hi", a.longName);
		assertEquals("hi", arrived(a));
		a.close();
		b.close();
	}

	@Test
	public void lawClassThatDoesNotCompileIsRefused() {
		Member m = new Member("law(bad,language(java))\npublic class bad extends Law { int x = ; }\n", 1, "127.0.0.1", port, "jbad");
		assertEquals(102, m.adopt("pw", "none"));
	}
}
