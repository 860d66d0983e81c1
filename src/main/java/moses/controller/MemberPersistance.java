/*
 * Saves the member's control-state list to state/<full name> as term text in UTF-8, with each
 * pending obligation appended as one more element, and restores it. getState builds a new
 * obligation table from the read state and hooks it to the member's event table before the
 * member's state and table are replaced.
 */
package moses.controller;

import java.io.File;
import java.nio.file.Files;

import moses.controlState.CSIterator;
import moses.controlState.ControlState;
import moses.controlState.Term;

/**
 * Saves a member's control state, with its pending obligations, to the file state/<name> under
 * the working directory, and restores it from there.
 */
public class MemberPersistance {

	static File file(MemberRecord mr) {
		return new File("state", mr.full_name);
	}

	public static boolean saveState(MemberRecord mr) {
		Term t = mr.cs.csList.deep_clone();
		CSIterator it = new CSIterator(mr.ot.getObligationList());
		while (it.hasNext())
			t.addSubTerm(it.next());
		try {
			File f = file(mr);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), t.toString().getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			System.out.println("Cannot save the state of " + mr.full_name + ": " + e);
			return false;
		}
	}

	public static boolean getState(MemberRecord mr) {
		try {
			// A missing or unreadable file fails here, before anything is repealed, so the member
			// keeps its old state and obligations.
			ControlState cs = new ControlState(new String(Files.readAllBytes(file(mr).toPath()), "UTF-8"));
			mr.ot.repealAllObligations();
			ObligationTable ot = new ObligationTable(cs);
			ot.setHandler(mr.et, mr);
			mr.cs = cs;
			mr.ot = ot;
			return true;
		} catch (Exception e) {
			System.out.println("Cannot read the state of " + mr.full_name + ": " + e);
			return false;
		}
	}
}
