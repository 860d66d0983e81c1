/*
 * Runs an external Prolog process, loads a prepared law into it, and turns member events and
 * queries into Prolog goals written to its standard input, parsing the textual replies read back
 * from its standard output. The constructor and rejuvenate run the same loading order: consult the
 * front file, write the law to a temporary file, consultLaw it, delete the files, assert the level
 * count, then consult the later file, stopping as soon as status is no longer 20. evalEvent,
 * queryEvent and testEvent are synchronized, so only one goal is in flight at a time. Each raises
 * reqno and holds isWaiting true during its blocking read. A watchdog thread started by the
 * constructor uses those two fields to kill and reload an engine whose reply takes too long.
 */
package moses.controller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import moses.controlState.CSIterator;
import moses.controlState.Term;
import moses.message.Message;
import moses.unification.ProtoLexer;

public class PInterpretor implements Runnable, LawInterpretor {
	/**
	 * The running engine process; rejuvenate replaces it, along with the streams in and out.
	 */
	Process p;

	/**
	 * Set to 26 when I/O or query building fails, and to 65 when the process cannot be started;
	 * the loading sequences stop at the first step that leaves it other than 20.
	 */
	public int status = 20; /* OK */

	/**
	 * Request counter raised once per evaluation; the watchdog compares it before and after its
	 * sleep to tell a new request from the same stuck one. rejuvenate resets it to 0.
	 */
	private long reqno = 0;

	/**
	 * True only between sending a goal and finishing the read of its reply.
	 */
	boolean isWaiting = false;

	/**
	 * Volatile so the watchdog thread sees destroy's write and leaves its loop after its current
	 * sleep.
	 */
	private volatile boolean destroyed = false;

	BufferedWriter out;

	/**
	 * Watchdog sleep period in milliseconds. Because reqno is sampled before each sleep, a request
	 * still unanswered is restarted after waiting roughly between one and two periods.
	 */
	public static int MAX_EVALUATION = 5000;

	PreparedLaw plr;

	Controller cntrl;

	BufferedReader in;

	public PInterpretor(PreparedLaw plr, Controller cntrl) {
		this.plr = plr;
		this.cntrl = cntrl;

		try {
			// The engine is started from the controller's directory, and the support files and the
			// temporary law file are looked up in that same directory.
			p = Runtime.getRuntime().exec(cntrl.path + cntrl.separator + "prolog");

			out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		} catch (Exception e) {
			System.out.println("Prolog interpretor fails: " + e);

			in = null;
			out = null;
			status = 65;

			// Returning here also skips starting the watchdog, so a process that never started is
			// never restarted.
			return;
		}

		// watchdog thread restarting a stuck engine
		new Thread(this).start();

		// send some predicates
		sendEngineCommand("consult('" + cntrl.path + cntrl.separator + "somePrologFront" + "'). \n\r");
		// consumeBufReply reads until a line ending in "yes" or "no"; only a read failure changes
		// status, so a reply ending in "no" still passes the check below.
		consumeBufReply();
		if (status != 20) {
			return;
		}

		// Random suffix that makes the temporary law file name differ between instances sharing
		// the directory.
		int n = Math.abs(new Random().nextInt());

		// The alias-replaced text is stored back into plr, so rejuvenate can write it again
		// without repeating the replacement.
		plr.lawtext = PreparedLaw.replaceAliasInLaw(PreparedLaw.getHashtableAlias(plr.alias), plr.lawtext);
		System.out.println(plr.lawtext);
		byte[] b = plr.lawtext.getBytes();

		// For example, path "/m", separator "/", lawname "bank" and n 42 give "/m/bank42" and, for
		// the second path handed to consultLaw, "/m/bank42consult".
		String lawfileName = cntrl.path + cntrl.separator + plr.lawname + n;
		String writeInStr = lawfileName + "consult";

		try {

			FileOutputStream fos = new FileOutputStream(lawfileName);

			fos.write(b);

			fos.flush();

			fos.close();
		} catch (Exception e) {
			status = 26;
			return;
		}

		sendEngineCommand("consultLaw(1,'" + lawfileName + "','" + writeInStr + "'). \n\r");

		consumeBufReply();

		// remove files

		try {
			// Both files are deleted before status is checked, so they are removed even when
			// consultLaw failed.
			new File(lawfileName).delete();
			new File(writeInStr).delete();
		} catch (Exception e) {
			System.out.println("Fails to remove the following lawrule files " + lawfileName + " " + writeInStr);
			/* ignore */}
		if (status != 20) {
			return;
		}

		// tell the system the number of levels, which is hard-coded to be 1
		sendEngineCommand("assert(policyTotalHeight(1)).\r\n");
		consumeBufReply();

		if (status != 20) {
			return;
		}

		// Consulted only after the law and policyTotalHeight are in place.
		sendEngineCommand("consult('" + cntrl.path + cntrl.separator + "somePrologLater" + "'). \n\r");
		consumeBufReply();
		if (status != 20) {
			return;
		}

		status = 20; /* OK */
	}

	/**
	 * Marks the instance destroyed, then closes both pipes, ignoring errors, before killing the
	 * process.
	 */
	public synchronized void destroy() {
		destroyed = true;
		try {
			out.close();
		} catch (Exception ex) {
		}

		try {
			in.close();
		} catch (Exception ex) {
		}

		p.destroy();
	}

	/**
	 * Returns the parsed DoList. When the goal cannot be built it returns an empty Vector; when an
	 * exception is thrown it returns an empty Vector and sets status to 26. A closed engine pipe
	 * makes readLine return null, which throws inside eventReply and lands in that catch.
	 */
	public synchronized Vector evalEvent(Event event) {
		String query = null;

		try {
			// Raised before the goal is sent, so the watchdog sees a new request number rather
			// than a stuck one.
			reqno++;
			query = makeQueryString(event);
			if (query == null) {
				return new Vector(); /* empty DoList */
			}

			System.out.println("Query is " + query);
			sendEngineCommand(query);
			isWaiting = true;
			String reply = eventReply();
			isWaiting = false;
			System.out.println("DOLIST s is " + reply);

			return parseDoList(reply);
		} catch (Exception e) {
			status = 26;
			return new Vector(); /* empty DoList */
		}
	}

	/**
	 * Returns null when the goal cannot be built or an exception is thrown, "[]" when the reply
	 * carries no Result= line, and otherwise the pev list with each pattern rewritten by
	 * massageQueryResult.
	 */
	public synchronized String queryEvent(MemberRecord mr, String pev) 
	// returns the string representing the resulted set of pevs
	{
		String query = null;

		try {
			reqno++;
			query = makeQueryPevString(mr, pev);
			if (query == null) {
				return null;
			}

			System.out.println("query to pev " + query);
			sendEngineCommand(query);
			isWaiting = true;
			String reply = queryReply();
			isWaiting = false;

			// the reply is a list of pev(...) terms, e.g.
			// [pev([[check_action]], 2), pev([[ ]], 2), pev([[0 is 1]], 2), pev([], 2)]

			System.out.println("ans to query " + reply);

			if (reply == null) { /* no Result= line in the reply */
				return "[]";
			} else {
				return massageQueryResult(reply, mr.pl);
			}
		} catch (Exception e) {
			status = 26;
			return null;
		}
	}

	/**
	 * Builds query(Event, context('Name', ControlState, ObState, time(H,M,S,Ms), [], Event, seven
	 * more arguments)). Each numbered case appends exactly seven comma-separated slots, so the
	 * context keeps the same arity across types. A type with no case, such as 13, appends no slots
	 * at all. Any exception, for example a payload of the wrong class, yields null.
	 */
	private static String makeQueryString(Event event) {
		StringBuffer buff = new StringBuffer();
		MemberRecord mr = event.mr;

		try {
			Term csterm = mr.cs.csList;
			// ObState is built with the same term type 3 that parseDoList requires of a DoList. It
			// holds each obligation flattened in as its own element, followed by the auth, port
			// and audit terms and then the fingerPrint term.
			Term obstate = new Term("", 3);

			Term obligations = mr.ot.getObligationList();
			CSIterator it = new CSIterator(obligations);

			while (it.hasNext()) {
				Term term = it.next();

				obstate.addSubTerm(term);
			}

			obstate.addSubTerm(mr.at.getAuthTerm());
			obstate.addSubTerm(mr.pt.getPortTerm());
			obstate.addSubTerm(mr.audit.getAuditedList());

			Term f = new Term("fingerPrint", 4);
			f.addSubTerm(new Term(mr.fingerPrint));

			obstate.addSubTerm(f);

			// The local wall-clock time at the moment the goal is built is passed as time(hour,
			// minute, second, millisecond).
			Calendar cal = Calendar.getInstance();

			buff.append("query(");
			buff.append(Event.makeEventString(event));
			buff.append(",context('");
			// The member name and message addresses go between single quotes, so they are escaped
			// by quotedAtomText.
			buff.append(quotedAtomText(mr.full_name));
			buff.append("',");
			buff.append(csterm.toString());
			buff.append(",");
			buff.append(obstate.toString());
			buff.append(",");
			buff.append("time(");
			buff.append(cal.get(Calendar.HOUR_OF_DAY));
			buff.append(",");
			buff.append(cal.get(Calendar.MINUTE));
			buff.append(",");
			buff.append(cal.get(Calendar.SECOND));
			buff.append(",");
			buff.append(cal.get(Calendar.MILLISECOND));
			buff.append(")");
			buff.append(",[]");
			buff.append(",");
			buff.append(Event.makeEventString(event));

			switch (event.type) {
			case 0:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 1:
				StateEvent se = (StateEvent) event.payload;
				buff.append(",null,null,null,null,null");
				buff.append(",");
				buff.append(se.RList.toString());
				buff.append(",");
				buff.append(se.AList.toString());
				break;
			case 2:
				Message s_msg = (Message) event.payload;

				// Slots for type 2: the message source, this law's hash, the law name as an
				// unquoted term, the law hash again, then three nulls. Type 3 and type 8 put the
				// message's s_hash in the second slot, and types 4 and 5 use the destination
				// instead of the source.
				buff.append(",'");
				buff.append(quotedAtomText(s_msg.source));
				buff.append("','");
				buff.append(mr.pl.lawhash);
				buff.append("',");
				buff.append(mr.pl.lawname);
				buff.append(",'");
				buff.append(mr.pl.lawhash);

				buff.append("'");
				buff.append(",null,null,null");
				break;
			case 3:
				Message r_msg = (Message) event.payload;

				buff.append(",'");
				buff.append(quotedAtomText(r_msg.source));
				buff.append("','");
				buff.append(quotedAtomText(r_msg.s_hash));
				buff.append("',");
				buff.append(mr.pl.lawname);
				buff.append(",'");
				buff.append(mr.pl.lawhash);

				buff.append("'");
				buff.append(",null,null,null");
				break;
			case 4:
				Message w_msg = (Message) event.payload;

				buff.append(",'");
				buff.append(quotedAtomText(w_msg.dest));
				buff.append("','");
				buff.append(mr.pl.lawhash);
				buff.append("',");
				buff.append(mr.pl.lawname);
				buff.append(",'");
				buff.append(mr.pl.lawhash);

				buff.append("'");
				buff.append(",null,null,null");
				break;
			case 5:
				Message a_msg = (Message) event.payload;

				buff.append(",'");
				buff.append(quotedAtomText(a_msg.dest));
				buff.append("','");
				buff.append(mr.pl.lawhash);
				buff.append("',");
				buff.append(mr.pl.lawname);
				buff.append(",'");
				buff.append(mr.pl.lawhash);

				buff.append("'");
				buff.append(",null,null,null");
				break;
			case 6:
				// Type 6 fills only the fifth slot, with the verifier's subhash; type 7 puts the
				// list's context string in that same slot.
				CertVerifier cv = (CertVerifier) event.payload;

				buff.append(",null,null,null,null");
				buff.append(",'");
				buff.append(quotedAtomText(cv.subhash));
				buff.append("'");
				buff.append(",null,null");
				break;
			case 7:
				CertVerifierList ecvl = (CertVerifierList) event.payload;

				buff.append(",null,null,null,null,");
				buff.append(ecvl.makeContextString());
				buff.append(",null,null");
				break;
			case 8:
				Message rw_msg = (Message) event.payload;

				buff.append(",'");
				buff.append(quotedAtomText(rw_msg.source));
				buff.append("','");
				buff.append(quotedAtomText(rw_msg.s_hash));
				buff.append("',");
				buff.append(mr.pl.lawname);
				buff.append(",'");
				buff.append(mr.pl.lawhash);

				buff.append("'");
				buff.append(",null,null,null");
				break;
			case 9:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 10:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 11:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 12:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 14:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 15:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 16:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 17:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 18:
				buff.append(",null,null,null,null,null,null,null");
				break;
			case 19:
				buff.append(",null,null,null,null,null,null,null");
				break;
			}

			// The final period ends the Prolog goal; the newline is what lets the engine read it.
			buff.append(")).  \n\r");

			return buff.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The pev text is inserted verbatim twice, as the goal and inside the context. The trailing
	 * slots are fixed at null, null, the law name, the quoted law hash and three nulls.
	 */
	private static String makeQueryPevString(MemberRecord mr, String pev)
	// builds a pevQuery(...) goal; unlike query(...) it needs no event payload
	{
		StringBuffer buff = new StringBuffer();

		try {
			Term csterm = mr.cs.csList;
			Term obstate = new Term("", 3);

			Term obligations = mr.ot.getObligationList();
			CSIterator it = new CSIterator(obligations);

			while (it.hasNext()) {
				Term term = it.next();

				obstate.addSubTerm(term);
			}

			obstate.addSubTerm(mr.at.getAuthTerm());
			obstate.addSubTerm(mr.pt.getPortTerm());
			obstate.addSubTerm(mr.audit.getAuditedList());

			Term f = new Term("fingerPrint", 4);
			f.addSubTerm(new Term(mr.fingerPrint));

			obstate.addSubTerm(f);

			Calendar cal = Calendar.getInstance();

			buff.append("pevQuery(");
			buff.append(pev);
			buff.append(",context('");
			buff.append(quotedAtomText(mr.full_name));
			buff.append("',");
			buff.append(csterm.toString());
			buff.append(",");
			buff.append(obstate.toString());
			buff.append(",");
			buff.append("time(");
			buff.append(cal.get(Calendar.HOUR_OF_DAY));
			buff.append(",");
			buff.append(cal.get(Calendar.MINUTE));
			buff.append(",");
			buff.append(cal.get(Calendar.SECOND));
			buff.append(",");
			buff.append(cal.get(Calendar.MILLISECOND));
			buff.append(")");
			buff.append(",[]");
			buff.append(",");
			buff.append(pev);
			buff.append(",null,null,");
			buff.append(mr.pl.lawname);
			buff.append(",'");
			buff.append(mr.pl.lawhash);
			buff.append("',null,null,null");

			buff.append(")). \n\r");

			return buff.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// text to be placed between single quotes of a Prolog atom
	private static String quotedAtomText(Object o) {
		// Doubles quotes and backslashes and escapes line breaks, so O'Brien\x becomes
		// O''Brien\\x; a null object yields the text "null".
		String s = String.valueOf(o);
		StringBuffer b = new StringBuffer(s.length());

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (c == '\\') {
				b.append("\\\\");
			} else if (c == '\'') {
				b.append("''");
			} else if (c == '\n') {
				b.append("\\n");
			} else if (c == '\r') {
				b.append("\\r");
			} else {
				b.append(c);
			}
		}

		return b.toString();
	}

	/**
	 * Returns an empty Vector when the text does not parse or is not a type 3 term. Otherwise each
	 * element goes through DoOperation.parseDoOp, and the try inside the loop lets one failing or
	 * null operation drop without losing the rest.
	 */
	private static Vector parseDoList(String S) {
		Vector v = new Vector();
		Term doList = Term.getTerm(S);

		if (doList == null) {
			return v; // empty
		}

		if (doList.type != 3) {
			return v; // empty
		}

		CSIterator it = new CSIterator(doList);

		while (it.hasNext()) {
			try {
				Term term = it.next();

				DoOperation op = DoOperation.parseDoOp(term);

				// operation can be null
				if (op != null) {
					v.add(op);
				}
			} catch (Exception e) {
				// a faulty operation is skipped
			}
		}

		return v;
	}

	/**
	 * For example, with comments.get(2) equal to C, the input "[pev([[check_action]], 2)]" becomes
	 * "[pev(\"[check_action].C\")]". The numeric id is consumed and left out of the output, and an
	 * id that is out of range or not a number gives an empty comment.
	 */
	private static String massageQueryResult(String S, PreparedLaw plr)
	// Rewrites every pev(..., [pattern], id) in S: the pattern list is turned into
	// a quoted rule text followed by the law comment with the given id.
	{

		StringBuffer b = new StringBuffer("[");

		int pos = 0;

		// The format is pev ( [ ...] , [..] )
		int term_nest, pattern_list_nest, delim;

		String exp = "";

		while ((pos = S.indexOf("pev(", pos)) >= 0) {
			b.append("pev(");

			// step 1: find the closing parenthesis of this pev
			pos = pos + 4; // pev(;
			// Forward scan that counts parentheses from just after "pev(" until the nesting drops
			// below zero, which happens at the pev's own closing parenthesis.
			delim = pos;
			term_nest = 0;
			while (term_nest >= 0) {
				if (S.charAt(delim) == '(')
					term_nest++;
				else if (S.charAt(delim) == ')')
					term_nest--;
				delim++;
			}
			delim--; // delim now points at the closing parenthesis of the pev

			// pick up the expression
			int exp_start = S.lastIndexOf(",", delim - 1);
			try {
				int expId = Integer.parseInt(S.substring(exp_start + 1, delim).trim());

				if (plr.comments.size() <= expId) {
					exp = "";
				} else {
					exp = (String) plr.comments.get(expId);
				}
			} catch (Exception e) {
				exp = "";
			}

			// scan backwards for the start of the pattern list
			int pattern_end = exp_start - 2;
			pattern_list_nest = -1;
			while (pattern_list_nest < 0) {
				if (S.charAt(pattern_end) == ']')
					pattern_list_nest--;
				else if (S.charAt(pattern_end) == '[')
					pattern_list_nest++;
				pattern_end--;
			}

			int pattern_start = pattern_end + 1;

			// Anything between "pev(" and the pattern list is copied unchanged, and the rule text
			// runs from the list's '[' up to the id comma.
			b.append(S.substring(pos, pattern_start));

			String rule = S.substring(pattern_start, exp_start);

			b.append(massageRuleTerm(rule, exp)).append(')');

			if (S.charAt(delim + 1) == ',')
				b.append(',');

			// The next search resumes from the id comma, which lies before the following "pev(".
			pos = exp_start;
		}

		return b.append(']').toString();
	}

	/**
	 * Drops the outer list brackets and replaces each hereVar('X') with X. Each "@<" found before
	 * a hereVar becomes "@". The result ends with a period, the comment exp, and is wrapped in
	 * double quotes. For example "[A @< hereVar('B')]" with exp E gives "\"A @ B.E\"".
	 */
	private static String massageRuleTerm(String t, String exp) {
		StringBuffer b = new StringBuffer("\"");

		int preStart = 1;
		int varStart;
		int prePos;

		while ((varStart = t.indexOf("hereVar('", preStart)) > 0 && varStart < t.length()) {
			String pre = t.substring(preStart, varStart);

			// every "@<" in pre is written as "@"
			int at;
			for (prePos = 0; (at = pre.indexOf("@<", prePos)) >= 0; prePos = at + 2) {
				b.append(pre.substring(prePos, at)).append('@');
			}

			b.append(pre.substring(prePos));

			// The symbol runs from nine characters past the match, the length of "hereVar('", up
			// to the closing "')".
			int delim = t.indexOf("')", varStart);
			// find symbol
			String sym = t.substring(varStart + 9, delim);

			b.append(sym);

			preStart = delim + 2;
		}

		b.append(t.substring(preStart, t.length() - 1));
		b.append('.');

		return b.append(exp).append('"').toString();
	}

	/**
	 * A closed pipe makes readLine return null and endsWith throw, which reaches evalEvent's
	 * catch.
	 */
	private String eventReply()
			throws java.io.IOException
	// A "yes" reply is followed by the DoList line. If further sets of
	// substitutions follow, they are consumed up to the next "yes".
	{
		String a = "";
		String result = "";

		a = in.readLine();

		if (a.endsWith("yes")) {
			result = in.readLine();

			a = in.readLine();

			if (a.endsWith("yes"))
			{
				// nothing more to read
			} else { /* eat up all the follows */

				while (a.endsWith(",")) {
					a = in.readLine();
				}

				a = in.readLine();
				while (!a.endsWith("yes")) {
					a = in.readLine();
				}
			}

			status = 20;
			return result;
		} else {
			// A reply not ending in "yes" is read up to a line ending in "no", and an empty DoList
			// "[]" is returned.
			while (!a.endsWith("no")) {
				a = in.readLine(); /* before end, maybe comments */
			}

			return "[]";
		}
	}

	/**
	 * Reads up to the line ending in "yes" or "no" and keeps the text after the last Result= line
	 * seen, or null if there is none.
	 */
	private String queryReply()

			throws java.io.IOException

	{
		String ResultSign = "Result=";
		String result = null;

		String a = in.readLine();

		while (!a.endsWith("no") && !a.endsWith("yes")) {
			if (a.startsWith(ResultSign)) {
				result = a.substring(ResultSign.length());
			}

			a = in.readLine();
		}
		return result;
	}

	/**
	 * Collects NewDoList=, Rule=, RuleNo= and Repertoire= lines until a line ending in "yes" or
	 * "no". RuleNo indexes plr.comments, and a value that is not a number is ignored. For a kind
	 * starting with "query" it returns only the repertoire. Otherwise it returns null when no Rule
	 * line came, or the DoList text and the rewritten rule.
	 */
	private String[] testReply(String s, PreparedLaw plr)
			throws IOException

	{
		String[] reply = new String[3];

		// reply[0] : Do list
		// reply[1] : Rule
		// reply[2] : Repertoire

		String newDoList = "";
		String sign_new_do = "NewDoList=";
		String sign_rule = "Rule=";
		String sign_rule_no = "RuleNo=";
		String rule = null;
		String exp = "";
		String sign_repertoire = "Repertoire=";
		String repertoire = "";

		String a = in.readLine();

		while (!a.endsWith("no") && !a.endsWith("yes")) {
			if (a.startsWith(sign_new_do)) {
				newDoList = a.substring(sign_new_do.length());
			} else if (a.startsWith(sign_rule)) {
				rule = a.substring(sign_rule.length());
			} else if (a.startsWith(sign_rule_no)) {
				try {
					int expId = Integer.parseInt(a.substring(sign_rule_no.length()));

					if (plr.comments.size() <= expId) {
						exp = "";
					} else {
						exp = (String) plr.comments.get(expId);
					}
				} catch (NumberFormatException e) {
				}

			} else if (a.startsWith(sign_repertoire)) {
				ProtoLexer lexer = new ProtoLexer(a);

				lexer.setCurIdx(sign_repertoire.length());

				StringBuffer buff = new StringBuffer();
				String word = lexer.readID();

				// Each bracketed group of the repertoire line is passed separately to
				// massageQueryResult, and the joined pieces are wrapped in one outer list.
				if (word != null && (word.equals("[") || word.equals("[]"))) {
					buff.append('[');

					do {
						int idxStart = lexer.getCurIdx();

						if (lexer.readLBRKT()) {
							lexer.findMatchingRBRKT();
							lexer.readRBRKT();

							int idxEnd = lexer.getCurIdx();
							String s_pev = a.substring(idxStart, idxEnd);
							buff.append(massageQueryResult(s_pev, plr)).append(',');
						}
					} while (lexer.readCOMMA());

					// Removes the comma appended after the last group; when no group was found the
					// buffer is only "[" and stays as is.
					if (buff.length() > 1) {
						buff.setLength(buff.length() - 1);
					}
					buff.append(']');
					repertoire = buff.toString();
				}
			}

			a = in.readLine();

			// When the engine has nothing more buffered, a bare newline is written so it goes on
			// printing its answer.
			if (in.ready() == false) {
				sendEngineCommand("\n");
			}
			// keep reply until the input stream is cleared
		}

		if (s.startsWith("query")) {
			reply[0] = null;
			reply[1] = null;
			reply[2] = repertoire;

			return reply;
		}

		// For non-query kinds a reply with no Rule line counts as no result.
		if (rule == null) {
			return null;
		}

		status = 20;

		reply[0] = newDoList;
		reply[1] = massageRuleTerm(rule, exp);
		reply[2] = null;

		return reply;
	}

	private int consumeBufReply()
	// this works for all reply sematics that ends with a "yes" or a "no"
	{
		try {
			String a = "";

			do {
				a = in.readLine();
			} while (!a.endsWith("yes") && !a.endsWith("no"));

			return 20;
		} catch (Exception e) {
			System.out.println("Exception in consumeBufReply");
			status = 26;
			return 26;
		}
	}

	/**
	 * The flush is needed because the caller blocks on the reply right after; without it the goal
	 * could stay in the buffer.
	 */
	private int sendEngineCommand(String s) {
		try {
			out.write(s, 0, s.length());
			out.flush();
			return 20;
		} catch (Exception ex) {
			status = 26;
			return 26;
		}
	}

	/**
	 * Returns three slots. Non-query kinds give the parsed DoList, the rule text and null; a
	 * "query" kind gives null, null and the repertoire. It returns null when the goal cannot be
	 * built, no rule came back, or an exception is thrown.
	 */
	public synchronized Vector testEvent(MemberRecord mr, String testKind, String contextSigs) {
		String query = null;

		try {
			reqno++;
			query = makeQueryTestString(mr, testKind, contextSigs);
			if (query == null) {
				return null; // no result to be found
			}

			System.out.println("query to pev " + query);
			sendEngineCommand(query);
			isWaiting = true;
			String[] reply = testReply(testKind, mr.pl);
			isWaiting = false;

			if (reply == null) {
				return null;
			}

			System.out.println("ans to query " + reply[0] + "\n" + reply[1] + "\n" + reply[2] + "\n");

			Vector v = new Vector(3);

			v.setSize(3);

			// For non-query kinds reply[0] is never null, because testReply's DoList text starts
			// as "".
			if (reply[0] != null) {
				// is either a "choice" query or "update" query
				v.set(0, parseDoList(reply[0]));
				v.set(1, reply[1]);
				v.set(2, null);
			} else {
				// is a "query" request
				v.set(0, null);
				v.set(1, null);
				v.set(2, reply[2]);
			}

			return v;
		} catch (Exception e) {
			status = 26;
			return null;
		}
	}

	private static String makeQueryTestString(MemberRecord mr, String testKind, String contextSigs) {
		StringBuffer buff = new StringBuffer();

		try {

			String cs_term;
			// "use_current" selects the member's current control state; any other text is inserted
			// as the control state verbatim, and a null contextSigs ends in the catch and yields
			// null.
			if (contextSigs.equals("use_current")) { // use the member's current control state
				cs_term = mr.cs.csList.toString();
			} else
				cs_term = contextSigs;
			// Only this local copy is replaced, so testReply still receives the plain "query" kind
			// and takes its repertoire branch.
			if (testKind.equals("query")) {
				testKind = "test('" + quotedAtomText(mr.full_name) + "',query,dummy)";
			}
			
			Term obstate = new Term("", 3);

			Term obligations = mr.ot.getObligationList();
			CSIterator it = new CSIterator(obligations);

			while (it.hasNext()) {
				Term term = it.next();

				obstate.addSubTerm(term);
			}

			obstate.addSubTerm(mr.at.getAuthTerm());
			obstate.addSubTerm(mr.pt.getPortTerm());
			obstate.addSubTerm(mr.audit.getAuditedList());

			Term f = new Term("fingerPrint", 4);
			f.addSubTerm(new Term(mr.fingerPrint));

			obstate.addSubTerm(f);

			Calendar cal = Calendar.getInstance();

			buff.append("testQuery(");
			buff.append(testKind);
			buff.append(",context('");
			buff.append(quotedAtomText(mr.full_name));
			buff.append("',");
			buff.append(cs_term);
			buff.append(",");
			buff.append(obstate.toString());
			buff.append(",");
			buff.append("time(");
			buff.append(cal.get(Calendar.HOUR_OF_DAY));
			buff.append(",");
			buff.append(cal.get(Calendar.MINUTE));
			buff.append(",");
			buff.append(cal.get(Calendar.SECOND));
			buff.append(",");
			buff.append(cal.get(Calendar.MILLISECOND));
			buff.append(")");
			buff.append(",[]");
			buff.append(",");
			buff.append(testKind);
			buff.append(",null,null,");
			buff.append(mr.pl.lawname);
			buff.append(",'");
			buff.append(mr.pl.lawhash);
			buff.append("',null,null,null");

			buff.append(")). \n\r");

			return buff.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loops until destroy; exceptions are swallowed so a failed restart does not end the watchdog.
	 */
	@Override
	public void run() {
		while (!destroyed) {
			try {

				long mark = reqno;

				Thread.sleep(MAX_EVALUATION);

				if (isWaiting && mark == reqno) { // prolog engine is stuck
					System.out.println("rejuvenate");
					// Killing the process first closes its output, so the stuck readLine returns
					// and the synchronized request method releases the lock that rejuvenate waits
					// for.
					dispose(p);
					rejuvenate();
				}
			} catch (Exception e) {
			}
		}
	}

	public void dispose(Process p) {
		try {
			p.destroy();
		} catch (Exception ex) {
		}
	}

	/**
	 * Repeats the constructor's loading order on a new process but starts no second watchdog,
	 * since the running one keeps checking.
	 */
	public synchronized void rejuvenate() {
		status = 20;
		reqno = 0;
		// Cleared so the next watchdog check does not restart the fresh engine because of the
		// abandoned request.
		isWaiting = false;

		try {
			p = Runtime.getRuntime().exec(cntrl.path + cntrl.separator + "prolog");

			out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		} catch (Exception e) {
			System.out.println("Prolog interpretor fails: " + e);

			in = null;
			out = null;
			status = 65;

			return;
		}

		// send some predicates
		sendEngineCommand("consult('" + cntrl.path + cntrl.separator + "somePrologFront" + "'). \n\r");
		consumeBufReply();
		if (status != 20) {
			return;
		}

		int n = Math.abs(new Random().nextInt());

		// the law text as the constructor loaded it: its alias clauses and their replacement are in it
		byte[] b = plr.lawtext.getBytes();

		String lawfileName = cntrl.path + cntrl.separator + plr.lawname + n;
		String writeInStr = lawfileName + "consult";

		try {

			FileOutputStream fos = new FileOutputStream(lawfileName);

			fos.write(b);

			fos.flush();

			fos.close();
		} catch (Exception e) {
			status = 26;
			return;
		}

		sendEngineCommand("consultLaw(1,'" + lawfileName + "','" + writeInStr + "'). \n\r");

		consumeBufReply();

		// remove files
		try {
			new File(lawfileName).delete();
			new File(writeInStr).delete();
		} catch (Exception e) {
			System.out.println("Fails to remove the following lawrule files " + lawfileName + " " + writeInStr);
			/* ignore */}
		if (status != 20) {
			return;
		}

		// tell the system the number of levels, which is hard-coded to be 1
		sendEngineCommand("assert(policyTotalHeight(1)).\r\n");
		consumeBufReply();

		if (status != 20) {
			return;
		}

		sendEngineCommand("consult('" + cntrl.path + cntrl.separator + "somePrologLater" + "'). \n\r");
		consumeBufReply();
		if (status != 20) {
			return;
		}

		// Reached only when every loading step left status at 20.
		status = 20; /* OK */
	}
}
