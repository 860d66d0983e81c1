package moses.controller;

import java.util.Vector;

import moses.compiler.CompilationException;
import moses.tester.TesterConst;

/**
 * The engine of one law, shared by the members under that law (an entry of Controller.itable).
 * Every engine call holds one lock, since the embedded engine is one machine for all laws.
 */
public class Interpretor {
	static final Object lock = new Object();

	public LawInterpretor li;
	public int status;
	int count;

	Interpretor(LawInterpretor li, int status) {
		this.li = li;
		this.status = status;
	}

	/** The engine for a law by its language: status 20 when it loaded, else the engine's status (102 for a Java law class that does not compile). */
	public static Interpretor make(PreparedLaw law, Controller c) {
		synchronized (lock) {
			if (law.language == TesterConst.JAVA_LAW) {
				try {
					return new Interpretor(new JavaInterpretor(law), 20);
				} catch (CompilationException e) {
					System.out.println(e.getMessage());
					return new Interpretor(null, ControllerConnection.LAW_INVALID);
				}
			}
			if (c.external) {
				PInterpretor p = new PInterpretor(law, c);
				if (p.status != 20 && p.in != null)
					p.destroy();
				return new Interpretor(p, p.status);
			}
			PJInterpretor p = new PJInterpretor(law, c);
			return new Interpretor(p, p.status);
		}
	}

	public synchronized int incr() {
		return ++count;
	}

	public synchronized int decr() {
		return --count;
	}

	public void unload() {
		synchronized (lock) {
			li.destroy();
		}
	}

	public Vector evalEvent(Event e) {
		synchronized (lock) {
			return li.evalEvent(e);
		}
	}

	public String queryEvent(MemberRecord mr, String evt) {
		synchronized (lock) {
			return li.queryEvent(mr, evt);
		}
	}

	public Vector testEvent(MemberRecord mr, String evt, String cs) {
		synchronized (lock) {
			return li.testEvent(mr, evt, cs);
		}
	}
}
