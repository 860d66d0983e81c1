package moses.controlState;

/**
 * The state obligations of a member: the control-state terms whose changes are reported in a
 * stateChanged event. A watched pattern matches terms as in Term.unify; "all" watches every term.
 */
public class Audit
{
	Term audited = new Term("", 3);
	boolean all;

	/** Watches each term of the list. */
	public synchronized void imposeStateObligation(Term list)
	{
		for (int i = 0; i < list.getArity(); i++)
			if (indexOf(list.getSubTerm(i)) < 0)
				audited.addSubTerm(list.getSubTerm(i));
	}

	public synchronized void imposeStateObligationAll()
	{
		all = true;
	}

	/** Stops watching each term of the list. */
	public synchronized void repealStateObligation(Term list)
	{
		for (int i = 0; i < list.getArity(); i++) {
			int j = indexOf(list.getSubTerm(i));
			if (j >= 0)
				audited.getVector().remove(j);
		}
	}

	public synchronized void repealStateObligationAll()
	{
		all = false;
		audited.getVector().clear();
	}

	int indexOf(Term t)
	{
		for (int i = 0; i < audited.getArity(); i++)
			if (audited.getSubTerm(i).unify(t) != null && t.unify(audited.getSubTerm(i)) != null)
				return i;
		return -1;
	}

	/** Whether a change of t is to be reported. */
	public synchronized boolean isAudited(Term t)
	{
		if (all)
			return true;
		for (int i = 0; i < audited.getArity(); i++)
			if (t.unify(audited.getSubTerm(i)) != null)
				return true;
		return false;
	}

	/** audited(all) when every term is watched, else audited([T1,...]). */
	public synchronized Term getAuditedList()
	{
		Term t = new Term("audited", 4);
		t.addSubTerm(all ? new Term("all", 0) : audited.deep_clone());
		return t;
	}
}
