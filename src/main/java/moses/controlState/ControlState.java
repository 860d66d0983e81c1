package moses.controlState;

/**
 * The control state of a member: a list of terms. Each change adds the terms it adds to add and
 * the terms it removes to del, when the audit watches them.
 */
public class ControlState
{
	public Term csList;

	public ControlState()
	{
		csList = new Term("", 3);
	}

	/** From the Prolog text of a list; text that is not a list gives an empty control state. */
	public ControlState(String s)
	{
		Term t = Term.getTerm(s);
		csList = t != null && t.type == 3 ? t : new Term("", 3);
	}

	static void report(Term t, Audit audit, Term acc)
	{
		if (audit != null && audit.isAudited(t))
			acc.addSubTerm(t);
	}

	/** Index of the first term that matches the pattern, or -1. */
	int find(Term pattern)
	{
		for (int i = 0; i < csList.getArity(); i++)
			if (csList.getSubTerm(i).unify(pattern) != null)
				return i;
		return -1;
	}

	public synchronized void add(Term t, Audit audit, Term add, Term del)
	{
		csList.addSubTerm(t);
		report(t, audit, add);
	}

	/** Adds every term of the list. */
	public synchronized void addCS(Term list, Audit audit, Term add, Term del)
	{
		for (int i = 0; i < list.getArity(); i++)
			add(list.getSubTerm(i), audit, add, del);
	}

	/** Removes the first term that matches t. */
	public synchronized void remove(Term t, Audit audit, Term add, Term del)
	{
		int i = find(t);
		if (i >= 0)
			report((Term) csList.getVector().remove(i), audit, del);
	}

	/** Puts tnew in the place of the first term that matches t. */
	public synchronized void replace(Term t, Term tnew, Audit audit, Term add, Term del)
	{
		int i = find(t);
		if (i < 0)
			return;
		report((Term) csList.getVector().set(i, tnew), audit, del);
		report(tnew, audit, add);
	}

	/** The terms of the list become the whole control state. */
	public synchronized void replaceCS(Term list, Audit audit, Term add, Term del)
	{
		for (int i = 0; i < csList.getArity(); i++)
			report(csList.getSubTerm(i), audit, del);
		csList = new Term("", 3);
		addCS(list, audit, add, del);
	}

	/** Adds d to the last argument of the first term that matches t and ends with an integer. */
	public synchronized void incr(Term t, int d, Audit audit, Term add, Term del)
	{
		for (int i = 0; i < csList.getArity(); i++) {
			Term old = csList.getSubTerm(i);
			int n = old.getArity();
			if (old.type == 4 && n > 0 && old.getSubTerm(n - 1).type == 1 && old.unify(t) != null) {
				Term tnew = old.deep_clone();
				tnew.getVector().set(n - 1, new Term(old.getSubTerm(n - 1).IValue + d));
				csList.getVector().set(i, tnew);
				report(old, audit, del);
				report(tnew, audit, add);
				return;
			}
		}
	}

	public synchronized void decr(Term t, int d, Audit audit, Term add, Term del)
	{
		incr(t, -d, audit, add, del);
	}

	/**
	 * Adds to cs a copy of every term that matches a term of the filter list; an atom of the
	 * filter also takes every compound of that name.
	 */
	public synchronized void discloseEnhCS(Term filter, Term cs)
	{
		for (int i = 0; i < csList.getArity(); i++) {
			Term t = csList.getSubTerm(i);
			for (int j = 0; j < filter.getArity(); j++) {
				Term f = filter.getSubTerm(j);
				if (t.unify(f) != null || (f.type == 0 && t.type == 4 && t.functor.equals(f.functor))) {
					cs.addSubTerm(t.deep_clone());
					break;
				}
			}
		}
	}
}
