package moses.controller;

import java.util.Vector;

/** A law engine: judges events, answers possible-event and test queries. */
public interface LawInterpretor {
	Vector evalEvent(Event e);

	String queryEvent(MemberRecord mr, String evt);

	Vector testEvent(MemberRecord mr, String evt, String cs);

	void destroy();
}
