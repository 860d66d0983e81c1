package moses.unification;

import java.util.Hashtable;

/**
 * What ProtoFind.find found: the matched term with the bindings applied, and the value bound to
 * each variable, by variable name.
 */
public class Result {
	private LTerm term;
	private Hashtable bindings = new Hashtable();

	public void setTerm(LTerm t) {
		term = t;
	}

	public void putKV(LVar var, LTerm value) {
		bindings.put(var.getName(), value);
	}

	/**
	 * The matched term as text, or null before a match.
	 */
	public String getTerm() {
		return term == null ? null : term.displayForm().toString();
	}

	/**
	 * The text of the value bound to the variable name, following a variable bound to another
	 * bound variable; null if unbound.
	 */
	public String getValue(String name) {
		LTerm v = (LTerm) bindings.get(name);
		for (int i = 0; v instanceof LVar && i < bindings.size(); i++) {
			LTerm next = (LTerm) bindings.get(v.getName());
			if (next == null || next == v) break;
			v = next;
		}
		return v == null ? null : v.displayForm().toString();
	}

	public String toString() {
		return "Result: term=" + getTerm() + "; bound variables=" + bindings.keySet();
	}
}
