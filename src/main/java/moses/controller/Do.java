package moses.controller;

import java.util.Vector;

import moses.controlState.CSIterator;
import moses.controlState.Term;
import moses.message.Message;
import moses.util.Tools;

public class Do
{
	/**
	 *  interpret the operations defined by the specifed <code>orules</code>,
	 *  Passing to the oeprations all the neccessary arguments they will need
	 */
	public static void doList(Controller controller, Vector orules, Event ev)
	{
		if (orules == null)
			return;

		// Both accumulators collect every control-state term added or removed by the whole list.
		// They are handed to StateObligation only once, after the last operation.
		Term add_t = new Term("",3);
		Term del_t = new Term("",3);

		int size = orules.size();
		for (int i = 0; i < size; i ++) {
			/* stop doOperation when conn_status is 3, i.e. "quit" is done */
			if (ev.mr.conn_status == 3) {
				return;
			}
			try {
				doOperation(controller, (DoOperation)orules.get(i), ev, add_t, del_t);
			} catch (Exception e) {
				System.out.println("Exception in doop :"+e+", encountered @ operation no "+i);
				e.printStackTrace();
				// An exception aborts the remaining operations, and the collected changes are not
				// reported either.
				return;
			}
		}
		StateObligation(controller, ev, add_t, del_t);
	}

	public static void doOperation(Controller controller, DoOperation rule, Event ev,
								   Term add_t, Term del_t)
	{
		switch(rule.type)
		{
			/* deliver */
			case 20:
				doDeliver(controller, rule, ev);
				break;

			/* CS */
			case 30:
				doCS(controller, rule, ev, add_t, del_t);
				break;

			/* forward */
			case 10:
				doForward(controller, rule, ev);
				break;

			/* release */
			case 120:
				doRelease(controller, rule, ev);
				break;

			/* mutlicast */
			case 130:
				doMulticast(controller, rule, ev);
				break;

			/* portal */
			case 90:
				doPortal(controller, rule, ev);
				break;
			/* agent */
			case 70:
				doAgent(controller, rule, ev);
				break;
			/* authority */
			case 80:
				doAuthority(controller, rule, ev);
				break;
			/* obligation */
			case 50:
				doObligation(controller, rule, ev);
				break;
			/*  ethread STATE_OBLIGATION */
			case 60:
				doSObligation(controller, rule, ev);
				break;
			/* testing */
			case 100:
				doTesting(controller, rule, ev);
				break;
		}
	}

	public static void doDeliver(Controller controller, DoOperation rule, Event ev)
	{
		Message msg = new Message();
		switch(rule.subtype)
		{
			/* deliver embedded msg */
			case 21:
				try {
					// This is the event's own payload object, not a copy, so resetting its type
					// below also changes ev.payload.
					Message m = (Message)ev.payload;
					switch(m.type)
					{
						/* delivered unchanged */
						case 0:
						case 1:
							msg = m;
							break;
						/* delivered with its type reset */
						case 12:
						case 17:
						case 18:
						case 19:
							msg = m;
							msg.type = 1;
							break;
						/* invalid msg or message w/o delivered info*/
						default:
							// Only types 0, 1, 12, 17, 18 and 19 are delivered. Anything else,
							// including a payload that is not a Message, is dropped silently.
							return;
						}
				} catch (Exception e) {
					return;
				}
				break;
			/* staticstring */
			case 22:
				msg.type = 0;
				msg.p_type = 0;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.s_payload = rule.sm;
				break;
			/* staitcobject */
			case 23:
				msg.type = 0;
				msg.p_type = 2;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.o_payload = rule.om;
				break;
			/* staticbyte */
			case 24:
				msg.type = 0;
				msg.p_type = 1;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.b_payload = rule.bm;
				break;
			case 25:
				msg = rule.mm;
				break;
			/* partial escort staticstring */
			case 26:
				msg.type = 1;
				msg.p_type = 0;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.s_payload = rule.sm;
				msg.s_lname = rule.lname;
				break;
			/* partial escort staticobject */
			case 27:
				msg.type = 1;
				msg.p_type = 2;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.o_payload = rule.om;
				msg.s_lname = rule.lname;
				break;
			/* partial escort staticbyte */
			case 28:
				msg.type = 1;
				msg.p_type = 1;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.b_payload = rule.bm;
				msg.s_lname = rule.lname;
				break;
			default:
				return;
		}
		IO.send_client(ev.mr, msg);
	}
	
	public static void doForward(Controller controller, DoOperation rule, Event ev)
	{
		Message msg = new Message();
		msg.type = 12;
		String source = null;

		switch(rule.subtype)
		{
			/* forward embedded msg */
			case 11:
				try {
					Message m = (Message)ev.payload;
					switch(m.type)
					{
						case 0:
							/* source is defined by associated member's instilled law */
							source = ev.mr.pl.hier_lawname;
							break;
						case 1:
							/* source is defined by msg itself */
							source = m.s_lname;
							break;
						/* any other msg is not forwarded */
						default:
							return;
						}
						// msg now aliases the incoming payload, so overriding its type and
						// destination also alters ev.payload.
						msg = m;
						/* override msg type */
						msg.type = 12;
				} catch (Exception e) {
					return;
				}

				/* if dest/lname is defined, it overrides msg's dest/lname */
				if (rule.lname != null)
					source = rule.lname;
				if (rule.dest != null)
					msg.dest = rule.dest;
				break;
			/* forward staticstring */
			case 12:
				msg.p_type = 0;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.s_payload = rule.sm;
				source = ev.mr.pl.hier_lawname;
				break;
			/* forward staticobject */
			case 13:
				msg.p_type = 2;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.o_payload = rule.om;
				source = ev.mr.pl.hier_lawname;
				break;
			/* forward staticbyte */
			case 14:
				msg.p_type = 1;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.b_payload = rule.bm;
				source = ev.mr.pl.hier_lawname;
				break;
			case 15:
				msg = rule.mm;
				break;
			/* partial escort staticstring */
			case 16:
				msg.p_type = 0;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.s_payload = rule.sm;
				source = rule.lname;
				break;
			/* partial escort staticobject */
			case 17:
				msg.p_type = 2;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.o_payload = rule.om;
				source = rule.lname;
				break;
			/* partial escort staticbyte */
			case 18:
				msg.p_type = 1;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.b_payload = rule.bm;
				source = rule.lname;
				break;
			default:
				return;
		}
		// Subtype 15 sends rule.mm exactly as given. Every other subtype is stamped with the
		// sender's own law name, hash and hash path.
		if (rule.subtype != 15) {
			msg.s_lname = ev.mr.pl.hier_lawname;
			msg.s_hash = ev.mr.pl.lawhash;
			msg.s_hash_number = ev.mr.pl.total_law_levels;
			msg.s_hash_path = ev.mr.pl.lawhash_path;
			if (source == null)
				source = ev.mr.pl.hier_lawname;
			// If the target law is the member's own, the destination hash fields mirror the source
			// fields. Otherwise they come from the portal list for that name. For example, a list
			// of three hashes gives d_hash as the first entry and d_hash_number as 3.
			if (source.equals(ev.mr.pl.hier_lawname)) {
				msg.d_hash = ev.mr.pl.lawhash;
				msg.d_hash_number = msg.s_hash_number;
				msg.d_hash_path = msg.s_hash_path;
			}
			else {
				Vector portalList = ev.mr.pt.getHashListByName(source);
				// An unknown law name drops the message without any failure event.
				if (portalList == null)
					return; /* unknown law name */
				else {
					msg.d_hash = (String)portalList.get(0);
					msg.d_hash_number = portalList.size();
					msg.d_hash_path = portalList;
				}
			}
		}

		try {
			String destCName = Tools.getCName(msg.dest);
			// A destination on this host goes straight to the local forward, where 90 means
			// success. Any other host is reached over the network, where 95 means success. Every
			// failure queues an event of type 9 carrying the cause.
			if (destCName.equals(controller.my_host)) {
				int err = ControllerConnection.forward(msg, controller);
				switch(err) {
					case 90:
						return;
					case 91:
						msg.fcause = "destinationInvalid";
						break;
					case 92:
						msg.fcause = "destinationLawMismatch";
						break;
					case 93:
						msg.fcause = "sourceControllerAuthenticationFailure";
						break;
					default:
						msg.fcause = "genericForwardFailure";
						break;
				}
				Event e = new Event(9,msg, ev.mr);
				ev.mr.et.put(e);
			}
			else {
				int err = ControllerConnection.sendMsgWithHostPort(controller,destCName, controller.my_port, msg, ev.mr);
				switch(err) {
					case 95:
						return;
					case 96: // destinationControllerAuthentication failure
						msg.fcause = "destinationControllerAuthenticationFailure";
						Event e = new Event(9,msg, ev.mr);
						ev.mr.et.put(e);
						break;
					default:
						msg.fcause = "destinationControllerUnreachable";
						e = new Event(9,msg, ev.mr);
						ev.mr.et.put(e);
						break;
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	public static void doRelease(Controller controller, DoOperation rule, Event ev)
	{
		Message msg = new Message();
		// Certified controllers attach their certificate and signature lists and use type 30.
		// Subtype 124 replaces the whole message with rule.mm, so none of this applies to it.
		if (controller.isCertified) {
			msg.type = 30;
			msg.cert_number = controller.controllerCert_list.size();
			msg.cert_list = controller.controllerCert_list;
			msg.sign_number = controller.controllerSign_list.size();
			msg.sign_list = controller.controllerSign_list;
		}
		else
			msg.type = 17;

		switch(rule.subtype)
		{
			/* release staticstring */
			case 121:
				msg.p_type = 0;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.sport = rule.port;
				msg.s_payload = rule.sm;
				break;
			/* release staticobject */
			case 122:
				msg.p_type = 2;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.o_payload = rule.om;
				msg.sport = rule.port;
				break;
			/* release staticbyte */
			case 123:
				msg.p_type = 1;
				msg.source = rule.source;
				msg.dest = rule.dest;
				msg.b_payload = rule.bm;
				msg.sport = rule.port;
				break;
			case 124:
				msg = rule.mm;
				break;
			default:
				return;
		}
		int err = ExMemberConnection.sendMsgWithHostPort(controller, msg.dest,msg.sport,msg);
		// Only 95 counts as success. Every other result queues an event of type 12 with the cause.
		if (err == 95)
			return;
		else {
			msg.fcause = "destinationControllerUnreachable";
			Event e = new Event(12,msg, ev.mr);
			ev.mr.et.put(e);}}

	public static void doMulticast(Controller controller, DoOperation rule, Event ev)
	{
		if (rule.laws == null) {
			/* laws can be omitted */
			rule.laws = new String[rule.destinations.length];
		}
		// Extra laws beyond the number of destinations are ignored. Fewer laws than destinations
		// means nothing is sent to anyone. When laws is omitted, every entry starts as null and is
		// filled with the member's own law inside the loop.
		if (rule.destinations.length > rule.laws.length) {
			/* every destination needs a law */
			return;	
		}

		/* turn the operation into a forward */
		rule.type = 10;
		switch(rule.subtype)
		{
			case 131:
				rule.subtype = 11;
				break;
			case 132:
				rule.subtype = 12;
				break;
			case 133:
				rule.subtype = 13;
				break;
			case 134:
				rule.subtype = 14;
				break;
			case 135:
				rule.subtype = 15;
				break;
			case 136:
				rule.subtype = 16;
				break;
			case 137:
				rule.subtype = 17;
				break;
			case 138:
				rule.subtype = 18;
				break;
			case 139:
				rule.subtype = 15;
				break;
		}
		Message msg;
		try {
			msg = (Message)ev.payload;
		} catch (Exception e) {
			return;
		}

		// The payload is copied once before the loop, and each destination then gets its own copy
		// of that snapshot. In subtype 11, doForward sends the payload object itself and
		// overwrites its type with 12, so sharing one object would let one destination's changes
		// reach the next.
		Message copyMsg = msg.copy();
		for (int i = 0; i < rule.destinations.length; i ++) {
			Message m = copyMsg.copy();
			rule.mm = m;
			// doForward subtype 11 reads its message from ev.payload, and subtype 15 reads it from
			// rule.mm, so both are pointed at this destination's copy.
			ev.payload = m;
			if (rule.laws[i] == null)
				/* default case: wen law not given, use own law */
				rule.laws[i] = ev.mr.pl.hier_lawname;

			// doForward skips all hash filling for subtype 15, so this loop must set the
			// destination and its law hash itself. A law name that the portal table cannot resolve
			// drops only that destination.
			if (rule.subtype == 15) {
				m.dest = rule.destinations[i];
				/* calculate dest's lawhash */
				if (rule.laws[i].equals(ev.mr.pl.hier_lawname))
					m.d_hash = ev.mr.pl.lawhash;
				else {
					m.d_hash = ev.mr.pt.getHashByName(rule.laws[i]);
					if (m.d_hash == null)
						continue; // skip invalid laws
				}
			}
			rule.dest = rule.destinations[i];
			rule.lname = rule.laws[i];
			doForward(controller, rule, ev);
		}
		/* restore payload */
		ev.payload = copyMsg;
	}

	public static void doCS(Controller controller, DoOperation rule, Event ev, Term add, Term del)
	{
		switch(rule.subtype)
		{
			/* static term add to cs */
			case 31:
				// Each control-state operation records its additions and deletions in add and del
				// for the state-obligation event.
				ev.mr.cs.add(rule.t,ev.mr.audit, add, del);
				break;
			/* addCS add to cs */
			case 37:
				ev.mr.cs.addCS(rule.t, ev.mr.audit, add, del);
				break;
			/* static term remove from cs */
			case 32:
				ev.mr.cs.remove(rule.t,ev.mr.audit, add, del);
				break;
			/* replace term in cs */
			case 33:
				ev.mr.cs.replace(rule.t,rule.ts,ev.mr.audit, add, del);
				break;
			/* replaceCS */
			case 36:
				ev.mr.cs.replaceCS(rule.t, ev.mr.audit, add, del);
				break;
			/* increment var term */
			case 34:
				ev.mr.cs.incr(rule.t, rule.d, ev.mr.audit, add, del);
				break;
			/* decrement var term */
			case 35:
				ev.mr.cs.decr(rule.t, rule.d, ev.mr.audit, add, del);
				break;
			/* reply with the disclosed part of the cs */
			case 39:
				Term cs = new Term("", 3);
				ev.mr.cs.discloseEnhCS(rule.t, cs);
				Message msg = new Message();
				msg.type = 0;
				msg.p_type = 0;
				msg.source = "controller";
				msg.dest = ev.mr.full_name;
				msg.s_payload = cs.toString();
				IO.send_client(ev.mr, msg);
				break;
			/* reply with the whole cs */
			case 40:
				msg = new Message();
				msg.type = 0;
				msg.p_type = 0;
				msg.source = "controller";
				msg.dest = ev.mr.full_name;
				msg.s_payload = ev.mr.cs.csList.toString();
				IO.send_client(ev.mr, msg);
				break;
			/* reply with the law text */
			case 41:
				msg = new Message();
				msg.type = 0;
				msg.p_type = 0;
				msg.source = "controller";
				msg.dest = ev.mr.full_name;
				msg.s_payload = new String(ev.mr.pl.lawtext_long);
				IO.send_client(ev.mr, msg);
				break;
			/* FINGER_PRINT */
			case 38:
				ev.mr.fingerPrint = Math.abs(controller.rand.nextInt());
				break;
			/* MEMBER_PERISTANCE_SAVE */
			case 45:
				MemberPersistance.saveState(ev.mr);
				break;
			/* MEMBER_PERISTANCE_GET */
			case 46:
				MemberPersistance.getState(ev.mr);
				break;
			/* JS_STATE_ADD */
			case 47:
				JSControlState js_mr_control = ev.mr.jsControlState;
				js_mr_control.put(rule.jsKey, js_mr_control, rule.jsValue);
				break;
			/* JS_STATE_DEL */
			case 48:
				ev.mr.jsControlState.delete(rule.jsKey);
				break;
			default:
				return;
		}
	}	

	public static void doObligation(Controller controller, DoOperation rule, Event ev)
	{
		switch(rule.subtype)
		{
			/* tick-based */
			case 51:
				ev.mr.ot.imposeObligation(rule.t,rule.d);
				break;
			/* time-based */
			case 52:
				ev.mr.ot.imposeObligation(rule.t,rule.d,rule.units);
				break;
			/* cancel */
			case 53:
				ev.mr.ot.repealObligation(rule.t);
				break;
		}
	}

	public static void doSObligation(Controller controller, DoOperation rule, Event ev)
	{
		switch(rule.subtype)
		{
			/* impose specific STATE_OBLIGATION*/
			case 61:
				ev.mr.audit.imposeStateObligation(rule.t);
				break;
			/* impose all STATE_OBLIGATION */
			case 62:
				ev.mr.audit.imposeStateObligationAll();
				break;
			/* repeal specific STATE_OBLIGATION */
			case 63:
				ev.mr.audit.repealStateObligation(rule.t);
				break;
			/* repeal all STATE_OBLIGATION */
			case 64:
				ev.mr.audit.repealStateObligationAll();
				break;
		}
	}

	public static void doPortal(Controller controller, DoOperation rule, Event ev)
	{
		switch(rule.subtype)
		{
			/* add a portal to portalList, which an expression */
			case 91:
				ev.mr.pt.addPortal(rule.name, rule.expression);
				break;
			/* add a portal to portalList, which an explicit valid hash */
			case 92:
				ev.mr.pt.addPortalH(rule.name, rule.hash);
				break;
			/* add a portal to portList, with a hash and an aname */
			case 93:
				ev.mr.pt.addPortalHA(rule.name, rule.hash,rule.aname);
				break;
			/* add a portal to portList, with a url */
			case 94:
				ev.mr.pt.addPortalU(rule.name, rule.url);
				break;
			/* add a portal to portList, with a url and an aname */
			case 95:
				ev.mr.pt.addPortalUA(rule.name, rule.url,rule.aname);
				break;
			/* del a portal */
			case 96:
				ev.mr.pt.delPortal(rule.name);
				break;
		}
	}

	public static void doAgent(Controller controller, DoOperation rule, Event ev)
	{
		switch(rule.subtype)
		{
			/* add agent */
			case 71:
				Message msg1 = new Message();
				msg1.type = 15;
				msg1.dest = rule.name;
				msg1.source = ev.mr.full_name;
				msg1.s_lname = ev.mr.pl.hier_lawname;
				msg1.s_hash = ev.mr.pl.lawhash;
				msg1.s_hash_number = ev.mr.pl.total_law_levels;
				msg1.s_hash_path = ev.mr.pl.lawhash_path;
				msg1.arg1 = rule.arg;
				msg1.arg2 = "";
				/* set password */
				if ((rule.pwd == null))
					/* default: no need to login */
					msg1.pwd = "";
				else
					msg1.pwd = rule.pwd;
				/* set lawtext (definition) base on memeber's law definitoin */
				if (rule.lname.equals(ev.mr.pl.hier_lawname)) {
					/* use my law */
					msg1.l_type = 1;
					msg1.law = new String(ev.mr.pl.lawtext_long);
				}
				else {
					/* find law from portList */
					String portalLaw = ev.mr.pt.getLawByName(rule.lname);
					int portalLawType = ev.mr.pt.getLawTypeByName(rule.lname);
					// An unresolvable law name is reported as an event of type 10 whose law field
					// holds the rejected name.
					if (portalLaw == null) {
						/* lawname is not acceptable */
						msg1.law = rule.lname;
						msg1.fcause = "lawInvalid";
						Event e = new Event(10,msg1, ev.mr);
						ev.mr.et.put(e);
						return;
					}
					// A law of type 2 is dropped without a failure event.
					if (portalLawType == 2) {
						/* laws of this type cannot be used */
						return;
					}
					msg1.l_type = portalLawType;
					msg1.law = portalLaw;
				}
				if (rule.home.equals(controller.my_host)) {
					// Local creation succeeds on 100. Every other code queues an event of type 10
					// with a cause.
					int err = ControllerConnection.create(msg1, controller);
					switch(err) {
						case 100:
							return;
						case ControllerConnection.NAME_TAKEN:
							msg1.fcause = "nameAlreadyIn";
							break;
						case ControllerConnection.LAW_INVALID:
							msg1.fcause = "lawInvalid";
							break;
						case 103:
							msg1.fcause = "csInvalid";
							break;
						default:
							msg1.fcause = "genericCreateFailure";
							break;
					}
					Event e = new Event(10,msg1, ev.mr);
					ev.mr.et.put(e);
				}
				else
				{
					int err = ControllerConnection.sendMsgWithHostPort(controller, rule.home,controller.my_port, msg1, ev.mr);
					if (err == 95)
						return;
					msg1.fcause = "destinationControllerUnreachable";
					// On a remote failure the source is replaced by the home host so the failure
					// event names the unreachable controller.
					msg1.source = new String(rule.home);
					Event e = new Event(10,msg1, ev.mr);
					ev.mr.et.put(e);
				}
				break;
			/* login, set memeber's password */
			case 72:
				// Both a null password and the literal string "null" mean log off: the connection
				// is closed and the status set to 2. Any other value becomes the member's
				// password.
				if (rule.pwd == null) {
					/* logoff: use null as login */
					try {
						ev.mr.dis.close();
						ev.mr.dos.close();
						ev.mr.s.close();
					} catch (Exception e) {
					}
					ev.mr.conn_status = 2; /* logged off */
				}
				else if (rule.pwd.equals("null")) {
					try {
						ev.mr.dis.close();
						ev.mr.dos.close();
						ev.mr.s.close();
					} catch (Exception e) {
					}
					ev.mr.conn_status = 2;
				}
				else
					ev.mr.pwd = rule.pwd;
				break;
			/* exit my community */
			case 73:
				/* First, send outOfCommunity to mr */
				Message outMsg = new Message();
				outMsg.type = 0;
				outMsg.p_type = 0;
				outMsg.source = "controller";
				outMsg.dest = ev.mr.full_name;
				outMsg.s_payload = "outOfCommunity";
				IO.send_client(ev.mr, outMsg);
				/* set ev.mr.conn_status */
				int conn_status = ev.mr.conn_status;
				// Status 3 stops doList from running the remaining operations for this member.
				ev.mr.conn_status = 3;   /* mark member as quit */
				// Streams are closed only if the member was still connected. Status 2 means they
				// were already closed by a logoff.
				if (conn_status == 0) {
					/* normal quit */
					try {
						ev.mr.dis.close();
						ev.mr.dos.flush();
						ev.mr.dos.close();
						ev.mr.s.close();
					} catch(Exception e) {
						System.out.println("Exception in quiting");
					}
				}
				// The interpreter is unloaded only when decr reports that no member still uses it.
				if (ev.mr.interpretor.decr() == 0) {
					ev.mr.interpretor.unload();
				}
				ev.mr.ot.repealAllObligations();
				controller.ethread.remove_list(ev.mr.et);
				ev.mr.et.setHandler(null);
				controller.mtable.remove(ev.mr.full_name);
				/* check itable */
				if (!controller.mtable.hasLawHash(ev.mr.pl.lawhash_path)) {
					controller.itable.remove(ev.mr.pl.lawhash_path);
				}
				break;
		}
	}

	public static void doAuthority(Controller controller, DoOperation rule, Event ev)
	{
		switch(rule.subtype)
		{
			/* add authority to authority Table via a law */
			case 81:
				ev.mr.at.addAuthority(rule.name, rule.expression);
				break;
			/* add authority to authority Table via a law hash */
			case 82:
				ev.mr.at.addAuthorityH(rule.name,rule.hash);
				break;
			/* add authority to authority Table via a law url */
			case 83:
				ev.mr.at.addAuthorityU(rule.name, rule.url);
				break;
			/* del authority from authority Table */
			case 84:
				ev.mr.at.delAuthority(rule.name);
				break;
		}
	}

	public static void doTesting(Controller controller, DoOperation rule, Event ev)
	{
		switch(rule.subtype)
		{
			/* primitive display, Term t = filter of primitive to be showed */
			case 101:
				/* check cs formats */
				if (rule.ts.type != 3 && !(rule.ts.type == 0 && rule.ts.functor.equals("all")))
					break;
				if (rule.t.type != 3 && !(rule.t.type == 0 && rule.t.functor.equals("all")))
					break;

				StringBuffer sb = new StringBuffer ("[");
				Term cs;
				// A list filter shows only the disclosed terms. Otherwise a deep clone is used, so
				// the retyping and the "none" placeholder below never touch the live control
				// state.
				if (rule.ts.type == 3) {
					cs = new Term("", 3);
					ev.mr.cs.discloseEnhCS(rule.ts, cs);
				}
				else
					cs = ev.mr.cs.csList.deep_clone();

				cs.type = 4;
				cs.functor = "CS";
				/* show none if cs is empty */
				if (cs.getArity() == 0)
					cs.addSubTerm(new Term("none",0));

				if (rule.t.type != 3) {
					/* display all types */
					rule.t = Term.parse("[sent,arrived,certified,adopted,created,submitted,disconnected,reconnected,exception,obligationDue,stateChanged]");
				}


				boolean first = true;
				CSIterator csIterator = new CSIterator(rule.t);
				while (csIterator.hasNext())
				{
					Term t = csIterator.next();
					String term = ev.mr.interpretor.queryEvent(ev.mr, t.toString());
					if (first) {
						first = false;
						sb.append(term);
					}
					else
						sb.append(',').append(term);
				}
				// The reply has the form "[e1,e2,...,CS(...)]": event query results first, then
				// the control state last.
				sb.append(',').append(cs.toString()).append(']');
				/* display */
				Message msg = new Message();
				msg.type = 0;
				msg.p_type = 0;
				msg.source = "showPrimitive";
				msg.dest = ev.mr.full_name;
				msg.s_payload = sb.toString();
				IO.send_client(ev.mr, msg);
				break;
			/* enter test mode */
			case 102:
				ev.mr.test_status = 1;
				msg = new Message();
				msg.type = 0;
				msg.p_type = 0;
				msg.source = "controller";
				msg.dest = ev.mr.full_name;
				msg.s_payload = "testModeEntered";
				IO.send_client(ev.mr, msg);
				break;
			/* quit test mode */
			case 103:
				ev.mr.test_status = 0;
				msg = new Message();
				msg.type = 0;
				msg.p_type = 0;
				msg.source = "controller";
				msg.dest = ev.mr.full_name;
				msg.s_payload = "testModeExited";
				IO.send_client(ev.mr, msg);
				break;
		}
	}

	/* if the do-list added or removed cs terms (add_t & del_t), fire a state-obligation event
	 * for these changes
	 */
	public static void StateObligation(Controller controller, Event ev,
									   Term add_t, Term del_t)
	{
		// Nothing is fired when the do-list left the control state unchanged.
		if (add_t.getVector().size() == 0 && del_t.getVector().size() == 0)
			return;
		/* fire an state-obligation event */
		ev.mr.audit.repealStateObligationAll();
		Event st_ob_ev = new Event(1, new StateEvent(add_t,del_t), ev.mr);
		ev.mr.et.put(st_ob_ev);
	}
}
