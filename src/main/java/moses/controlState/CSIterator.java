package moses.controlState;

import java.util.Iterator;

/**
 * Iterates over the elements of a list term, or of the list of a control state.
 */
public class CSIterator
{
	Iterator it;

	public CSIterator(Term list)
	{
		it = list.getVector().iterator();
	}

	public CSIterator(ControlState cs)
	{
		this(cs.csList);
	}

	public boolean hasNext()
	{
		return it.hasNext();
	}

	public Term next()
	{
		return (Term) it.next();
	}

	/** Removes the element last returned by next from the list. */
	public void remove()
	{
		it.remove();
	}
}
