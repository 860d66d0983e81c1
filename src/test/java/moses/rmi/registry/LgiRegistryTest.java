/*
 * Starts the shared controller and an LgiRegistry under rmi.law once for the class. Each test
 * makes members that adopt the law, bind an LgiRegistryImpl of their own through LgiNaming, and
 * look it up from another member. REG addresses the registry member, and the text after the slash
 * is the bound name.
 */
package moses.rmi.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.NotBoundException;
import java.util.Arrays;
import java.util.Vector;

import moses.controller.ControllerTest;
import moses.rmi.PMember;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LgiRegistryTest {
	static final String LAW = "file:laws/rmi.law";
	static final String REG = "registry@127.0.0.1/";
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		ControllerTest.start();
		port = ControllerTest.port;
		// The registry is started with the law, host and port as its arguments.
		LgiRegistry.main(new String[] { LAW, "127.0.0.1", "" + port });
	}

	@AfterClass
	public static void stop() {
		ControllerTest.stop();
	}

	static PMember member(String name) {
		PMember pm = new PMember(LAW, "127.0.0.1", port, name);
		// Each helper member must adopt the law, which returns -1 here, before it takes part.
		assertEquals(-1, pm.adopt("pw", "none"));
		return pm;
	}

	@Test(timeout = 30000)
	public void bindListLookupCallRebindUnbind() throws Exception {
		PMember two = member("two");
		LgiRegistryImpl own = new LgiRegistryImpl(two);
		new LgiNaming(two).bind(REG + "own", own);

		LgiNaming n = new LgiNaming(member("three"));
		assertEquals(Arrays.asList("own"), Arrays.asList(n.list(REG)));
		LgiRegistryInt stub = (LgiRegistryInt) n.lookup(REG + "own");
		// lookup gives the generated stub, and the bind called through it lands in the own
		// object's nameref.
		assertTrue(stub instanceof LgiRegistryImpl__RMIStub);
		stub.bind("x", new Vector());
		assertTrue(own.nameref.containsKey("x"));

		// Rebinding under a new name and then unbinding the old one leaves only again in the list.
		n.rebind(REG + "again", own);
		n.unbind(REG + "own");
		assertEquals(Arrays.asList("again"), Arrays.asList(n.list(REG)));
	}

	@Test(timeout = 30000, expected = NotBoundException.class)
	public void lookupOfUnknownNameThrowsNotBound() throws Exception {
		new LgiNaming(member("four")).lookup(REG + "none");
	}
}
