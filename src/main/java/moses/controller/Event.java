package moses.controller;

import moses.controlState.Term;
import moses.message.Message;

/**
 * An event of a member, judged by the member's law. The type tells the payload:
 * 0 obligationDue (Obligation), 1 stateChanged (StateEvent), 2 sent (Message), 3 arrived (Message),
 * 5 submitted (Message from an external agent), 6 certified (CertVerifier),
 * 7 adopted (CertVerifierList), 8 created (Message of type 15), 9 / 10 / 12 exception after a
 * failed forward / create / release (Message with fcause), 11 reconnected, 14 disconnected.
 */
public class Event {
	public static final String[] NAMES = { "obligationDue", "stateChanged", "sent", "arrived", null,
		"submitted", "certified", "adopted", "created", "exception", "exception", "reconnected",
		"exception", null, "disconnected" };

	public int type;
	public Object payload;
	public MemberRecord mr;

	public Event(int type, Object payload, MemberRecord mr) {
		this.type = type;
		this.payload = payload;
		this.mr = mr;
	}

	/** The event as a Prolog term, as the laws' rule heads match it. */
	public static String makeEventString(Event e) {
		switch (e.type) {
			case 0:
				return "obligationDue(" + ((Obligation) e.payload).obligationType + ")";
			case 1:
				return "stateChanged";
			case 2: {
				Message m = (Message) e.payload;
				String dest = Term.quote(m.dest);
				if (m.type == 1)
					dest = "[" + dest + "," + atom(m.s_lname) + "]";
				return "sent(" + Term.quote(m.source) + "," + payload(m) + "," + dest + ")";
			}
			case 3: {
				Message m = (Message) e.payload;
				String source = Term.quote(m.source);
				if (m.s_lname != null && !m.s_lname.equals(e.mr.pl.hier_lawname))
					source = "[" + source + "," + atom(m.s_lname) + "]";
				return "arrived(" + source + "," + payload(m) + "," + Term.quote(m.dest) + ")";
			}
			case 5: {
				Message m = (Message) e.payload;
				return "submitted(" + Term.quote(m.source) + "," + payload(m) + "," + Term.quote(m.dest) + ")";
			}
			case 6: {
				CertVerifier cv = (CertVerifier) e.payload;
				return "certified(issuer(" + cv.issuer + "),subject(" + Term.quote(cv.subject)
					+ "),attributes(" + cv.attributes + "))";
			}
			case 7: {
				CertVerifierList cvl = (CertVerifierList) e.payload;
				return "adopted(par(" + atom(cvl.m.arg1) + "),cert(" + cvl.makeEventString() + "))";
			}
			case 8:
				return "created(par(" + atom(((Message) e.payload).arg1) + "))";
			case 9: {
				Message m = (Message) e.payload;
				return "exception(forward(" + Term.quote(m.source) + "," + payload(m) + ","
					+ Term.quote(m.dest) + ")," + atom(m.fcause) + ")";
			}
			case 10: {
				Message m = (Message) e.payload;
				return "exception(create(name(" + Term.quote(m.dest) + "),arg(" + atom(m.arg1) + "))," + atom(m.fcause) + ")";
			}
			case 12: {
				Message m = (Message) e.payload;
				return "exception(release(" + Term.quote(m.source) + "," + payload(m) + ",["
					+ Term.quote(m.dest) + "," + m.sport + "])," + atom(m.fcause) + ")";
			}
			case 11:
				return "reconnected";
			case 14:
				return "disconnected";
		}
		return "unknown";
	}

	/** A string payload as a term when it reads as one, else as a quoted atom; others are nonstring. */
	static String payload(Message m) {
		if (m.p_type != 0)
			return "nonstring";
		return atom(m.s_payload);
	}

	static String atom(String s) {
		if (s == null)
			return "null";
		Term t = Term.getTerm(s);
		return t != null ? t.toString() : Term.quote(s);
	}
}
