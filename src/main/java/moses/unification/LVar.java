/*
 * A named variable with no arguments. unify always succeeds, binding the other variable to this
 * one or binding this one to the given term.
 */
package moses.unification;

import java.util.Hashtable;

public class LVar extends LTerm {
	String symbol;

	public LVar(String aSymbol) throws LTermWrongArityException {
		// Passes arity 1 to satisfy LTerm, then resets arity and args to zero.
		super(aSymbol, 1);
		symbol = aSymbol;
		arity = 0;
		args = new LTerm[arity];
	}

	public Object clone() {
		try {
			return new LVar(symbol);
		} catch (LTermWrongArityException e) {
			return null;
		}
	}

	public String toString() {
		return "[variable: " + ("symbol=" + symbol) + "]";
	}

	StringBuffer displayForm() {
		return new StringBuffer(symbol);
	}

	boolean occurs(LVar v) {
		// Two variables count as the same when their names match.
		return symbol.compareTo(v.symbol) == 0;
	}

	public boolean unify(LTerm t, Hashtable s) {
		if (t instanceof LVar) {
			s.put(t,this);// bind the other var to this var
			return true;
		}
		s.put(this,t);// bind this var to the term
		return true;
	}

	String getName() {
		return symbol;
	}
}
