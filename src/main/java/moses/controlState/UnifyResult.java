package moses.controlState;

import java.util.Hashtable;

/**
 * The bindings of the variables of a pattern after Term.unify.
 */
public class UnifyResult
{
	Hashtable vars = new Hashtable();

	/** The term bound to the variable name (e.g. "%Name"), or null. */
	public Term getTVar(String name)
	{
		return (Term) vars.get(name);
	}

	/** The text of the bound term: an atom's own name, else the term as Prolog text; or null. */
	public String getSVar(String name)
	{
		Term t = getTVar(name);
		if (t == null)
			return null;
		return t.type == 0 ? t.functor : t.toString();
	}
}
