package moses.controller;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/** The members of a controller by full name. */
public class MemberTable extends Hashtable {
	public synchronized MemberRecord getMember(String name) {
		return name == null ? null : (MemberRecord) get(name);
	}

	/** Whether some member still lives under the law of this hash path. */
	public synchronized boolean hasLawHash(Vector lawhash_path) {
		Iterator i = values().iterator();
		while (i.hasNext())
			if (((MemberRecord) i.next()).pl.lawhash_path.equals(lawhash_path))
				return true;
		return false;
	}
}
