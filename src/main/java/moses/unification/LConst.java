/*
 * A constant term: a symbol with no arguments that unifies only with an equal symbol, or by
 * binding a variable to itself.
 */
package moses.unification;

import java.util.Hashtable;

public class LConst extends LTerm {
	String symbol;

	public LConst(String aSymbol) throws LTermWrongArityException {
		// LTerm rejects an arity below 1, so 1 is passed here and then arity and args are reset to
		// zero and an empty array.
		super(aSymbol, 1);
		symbol = aSymbol;
		arity = 0;
		args = new LTerm[arity];
	}

	public Object clone() {
		try {
			return new LConst(symbol);
		} catch (Exception e) {
			return null;
		}
	}

	public String toString() {
		return "[constant: " + ("symbol=" + symbol) + "]";
	}

	StringBuffer displayForm() {
		return new StringBuffer(symbol);
	}

	boolean occurs(LVar v) {
		return false;
	}

	public boolean unify(LTerm t, Hashtable s) {
		if (t instanceof LConst)
			return ((LConst) t).symbol.compareTo(this.symbol) == 0;
		if (t instanceof LVar) {
			s.put(t, this);// bind var to the const
			return true;
		}
		return false;
	}

	String getName() {
		return symbol;
	}
}
