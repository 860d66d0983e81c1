/*
 * Maps each portal name to the law it stands for: a hash path and, for a law given by URL, the URL
 * itself (type 0) or, for one given by hash, that hash (type 2). A portal may depend on a named
 * authority, and that authority must be in the authority table when it is added. Entries come from
 * the law's portal clauses at construction, or from the add methods later.
 */
package moses.controller;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import moses.controlState.Term;
import moses.controlState.UnifyResult;

/**
 * The laws a member may name (portals): name -> the law's hash path, and the law itself when it
 * is known by URL (law type 0); a law known by its hash alone has type 2 and cannot be created.
 */
public class PortalTable {

	/**
	 * hashes is the law's hash path, law its URL or its hash, and aname the authority it depends
	 * on (null for none).
	 */
	static class Portal {
		Vector hashes;
		String law;
		int lawType;
		String aname;
	}

	Hashtable portals = new Hashtable();
	AuthorityTable at;
	public int status = 20;

	public PortalTable(AuthorityTable at) {
		this.at = at;
	}

	/** From the law's portal(Name,lawHash(H)) / portal(Name,lawURL(U)) clauses, each with an optional authority(A). */
	public PortalTable(Vector clauses, AuthorityTable at) {
		this(at);
		for (int i = 0; clauses != null && i < clauses.size(); i++) {
			Term t = Term.getTerm((String) clauses.get(i));
			boolean ok = false;
			// Only portal/2 or portal/3 clauses are taken. The first bad clause sets status 41 and
			// stops, and the portals added before it stay.
			if (t != null && t.type == 4 && t.functor.equals("portal") && (t.getArity() == 2 || t.getArity() == 3)) {
				String name = t.getSubTerm(0).functor;
				String expr = t.getSubTerm(1).toString();
				if (t.getArity() == 2)
					ok = addPortal(name, expr);
				else {
					Term a = t.getSubTerm(2);
					// The third argument must have exactly one argument, whose functor is the
					// authority name; for example, authority(a1) gives "a1".
					ok = a.getArity() == 1 && add(name, expr, a.getSubTerm(0).functor);
				}
			}
			if (!ok) {
				status = 41;
				return;
			}
		}
	}

	public synchronized boolean addPortal(String name, String expression) {
		return add(name, expression, null);
	}

	boolean add(String name, String expression, String aname) {
		Term t = Term.getTerm(expression);
		if (t == null)
			return false;
		// lawHash(...) is tried before lawURL(...); any other expression is refused.
		UnifyResult ur = t.unify(Term.getTerm("lawHash(%H)"));
		if (ur != null)
			return put(name, ur.getSVar("%H"), null, aname);
		ur = t.unify(Term.getTerm("lawURL(%U)"));
		if (ur != null)
			return put(name, null, ur.getSVar("%U"), aname);
		return false;
	}

	public synchronized boolean addPortalH(String name, String hash) {
		return put(name, hash, null, null);
	}

	public synchronized boolean addPortalHA(String name, String hash, String aname) {
		return put(name, hash, null, aname);
	}

	public synchronized boolean addPortalU(String name, String url) {
		return put(name, null, url, null);
	}

	public synchronized boolean addPortalUA(String name, String url, String aname) {
		return put(name, null, url, aname);
	}

	synchronized boolean put(String name, String hash, String url, String aname) {
		// With no authority table, any portal that names an authority is refused.
		if (name == null || (aname != null && (at == null || at.getKeyHashByName(aname) == null)))
			return false;
		Portal p = new Portal();
		p.aname = aname;
		if (url != null) {
			// Type 0 reads and prepares the law at the URL. A law that cannot be read gives false
			// and leaves the table unchanged.
			PreparedLaw pl = new PreparedLaw(url, 0);
			if (pl.status != 20)
				return false;
			p.hashes = pl.lawhash_path;
			p.law = url;
			p.lawType = 0;
		}
		else {
			if (hash == null)
				return false;
			p.hashes = new Vector();
			p.hashes.add(hash);
			p.law = hash;
			p.lawType = 2;
		}
		// A second portal with the same name replaces the first.
		portals.put(name, p);
		return true;
	}

	public synchronized boolean delPortal(String name) {
		return portals.remove(name) != null;
	}

	/**
	 * aname must not be null.
	 */
	public synchronized void delPortalByAuthority(String aname) {
		Enumeration e = portals.keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			if (aname.equals(((Portal) portals.get(k)).aname))
				portals.remove(k);
		}
	}

	public synchronized Vector getHashListByName(String name) {
		Portal p = (Portal) portals.get(name);
		return p == null ? null : p.hashes;
	}

	public synchronized String getHashByName(String name) {
		Portal p = (Portal) portals.get(name);
		// Element 0 is the law's own hash: for a URL law the first entry of its hash path, for a
		// hash law the hash given.
		return p == null ? null : (String) p.hashes.get(0);
	}

	public synchronized String getLawByName(String name) {
		Portal p = (Portal) portals.get(name);
		return p == null ? null : p.law;
	}

	public synchronized int getLawTypeByName(String name) {
		Portal p = (Portal) portals.get(name);
		// -1 for a name with no portal.
		return p == null ? -1 : p.lawType;
	}

	/** portalTable([Name,...]) */
	public synchronized Term getPortTerm() {
		// Names come in the hashtable's key order.
		Term terms = new Term("portalTable", 4);
		Term list = new Term("", 3);
		Enumeration e = portals.keys();
		while (e.hasMoreElements())
			list.addSubTerm(new Term((String) e.nextElement(), 0));
		terms.addSubTerm(list);
		return terms;
	}
}
