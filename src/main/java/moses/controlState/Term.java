package moses.controlState;

import java.util.Vector;

/**
 * A Prolog term: type 0 atom (functor), 1 integer (IValue), 2 variable (functor is its name,
 * %Name in patterns), 3 list (subterms), 4 compound (functor and subterms), 5 any other number
 * or a string, kept as its source text in functor.
 */
public class Term
{
	public int type;
	public String functor;
	public int IValue;
	Vector subTerms = new Vector();

	public Term(String functor, int type)
	{
		this.functor = functor;
		this.type = type;
		if (type == 1)
			IValue = Integer.parseInt(functor);
	}

	public Term(int value)
	{
		type = 1;
		IValue = value;
		functor = Integer.toString(value);
	}

	public void addSubTerm(Term t)
	{
		subTerms.add(t);
	}

	public void addST(Term t)
	{
		subTerms.add(t);
	}

	public Term getSubTerm(int i)
	{
		return (Term) subTerms.get(i);
	}

	public int getArity()
	{
		return subTerms.size();
	}

	public Vector getVector()
	{
		return subTerms;
	}

	public int getInteger()
	{
		return IValue;
	}

	public Term deep_clone()
	{
		Term t = new Term(functor, 0);
		t.type = type;
		t.IValue = IValue;
		for (int i = 0; i < getArity(); i++)
			t.addSubTerm(getSubTerm(i).deep_clone());
		return t;
	}

	public boolean deep_equals(Term t)
	{
		if (t == null || t.type != type || t.getArity() != getArity())
			return false;
		if (type == 1 ? t.IValue != IValue : (type != 3 && !functor.equals(t.functor)))
			return false;
		for (int i = 0; i < getArity(); i++)
			if (!getSubTerm(i).deep_equals(t.getSubTerm(i)))
				return false;
		return true;
	}

	/**
	 * Matches this term against pattern, whose variables bind to subterms of this term (a
	 * variable met twice must bind to equal terms, _ binds nothing). Null when they do not match.
	 */
	public UnifyResult unify(Term pattern)
	{
		UnifyResult r = new UnifyResult();
		return match(this, pattern, r) ? r : null;
	}

	static boolean match(Term t, Term p, UnifyResult r)
	{
		if (p.type == 2) {
			if (p.functor.equals("_"))
				return true;
			Term bound = r.getTVar(p.functor);
			if (bound != null)
				return bound.deep_equals(t);
			r.vars.put(p.functor, t);
			return true;
		}
		if (t.type != p.type || t.getArity() != p.getArity())
			return false;
		if (t.type == 1 ? t.IValue != p.IValue : (t.type != 3 && !t.functor.equals(p.functor)))
			return false;
		for (int i = 0; i < t.getArity(); i++)
			if (!match(t.getSubTerm(i), p.getSubTerm(i), r))
				return false;
		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		write(sb);
		return sb.toString();
	}

	void write(StringBuffer sb)
	{
		switch (type) {
			case 0:
				sb.append(quote(functor));
				return;
			case 1:
				sb.append(IValue);
				return;
			case 3:
				sb.append('[');
				writeArgs(sb);
				sb.append(']');
				return;
			case 4:
				sb.append(quote(functor));
				if (getArity() > 0) {
					sb.append('(');
					writeArgs(sb);
					sb.append(')');
				}
				return;
			default:
				sb.append(functor);
		}
	}

	void writeArgs(StringBuffer sb)
	{
		for (int i = 0; i < getArity(); i++) {
			if (i > 0)
				sb.append(',');
			getSubTerm(i).write(sb);
		}
	}

	/** The atom as Prolog reads it back: quoted unless it is a plain name or []. */
	public static String quote(String s)
	{
		if (s.equals("[]") || s.matches("[a-z][a-zA-Z0-9_]*"))
			return s;
		StringBuffer b = new StringBuffer("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				b.append("\\\\");
			else if (c == '\'')
				b.append("''");
			else if (c == '\n')
				b.append("\\n");
			else if (c == '\r')
				b.append("\\r");
			else if (c == '\t')
				b.append("\\t");
			else
				b.append(c);
		}
		return b.append('\'').toString();
	}

	/** Reads a term from Prolog text (a final '.' is allowed); throws IllegalArgumentException. */
	public static Term parse(String s)
	{
		return new TermParser(s).parseAll();
	}

	/** Like parse, but null when the text is not a term. */
	public static Term getTerm(String s)
	{
		try {
			return parse(s);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
