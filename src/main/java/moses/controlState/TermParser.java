/*
 * Turns Prolog text into Term trees by operator-precedence parsing with one token of lookahead.
 * The constructor scans the first token, and next() moves kind, text and layout on to the
 * following token. parse and primary consume tokens recursively, and leftPrec carries the priority
 * of the term just built so the infix loop can refuse a left operand that binds too loosely. The
 * operator tables are static and filled once when the class loads, and every parser reads them.
 * parseAll, which Term.parse calls, is the only method that checks nothing is left after the term.
 */
package moses.controlState;

import java.util.Hashtable;

/**
 * Reads Prolog text into a Term, with the standard operator table; operator terms become
 * compounds (a+b is '+'(a,b)).
 */
class TermParser
{
	/**
	 * A run of these characters scans as one atom, so =.. or \+ is a single token.
	 */
	static final String SYMBOL = "+-*/\\^<>=~:.?@#&$";
	// name -> {priority, kind}; kinds: 0 xfx, 1 xfy, 2 yfx
	static Hashtable infix = new Hashtable();
	// name -> {priority, kind}; kinds: 0 fx, 1 fy
	static Hashtable prefix = new Hashtable();

	/**
	 * names is separated by spaces; listing a name again in the same table replaces its earlier
	 * entry.
	 */
	static void op(Hashtable h, int p, int kind, String names)
	{
		String[] n = names.split(" ");
		for (int i = 0; i < n.length; i++)
			h.put(n[i], new int[] {p, kind});
	}

	static {
		op(infix, 1200, 0, ":- -->");
		op(infix, 1100, 1, ";");
		op(infix, 1050, 1, "->");
		// ',' is an operator at 1000, above the 999 used for arguments and list elements, so a,b
		// becomes ','(a,b) only at the top level or inside parentheses.
		op(infix, 1000, 1, ",");
		op(infix, 700, 0, "= \\= == \\== @< @> @=< @>= =.. is =:= =\\= < > =< >=");
		op(infix, 600, 1, ":");
		op(infix, 500, 2, "+ - /\\ \\/");
		op(infix, 400, 2, "* / // rem mod << >>");
		op(infix, 200, 0, "**");
		op(infix, 200, 1, "^");
		op(prefix, 1200, 0, ":- ?-");
		op(prefix, 900, 1, "\\+");
		// '-' is both prefix (200) and infix (500); primary takes the prefix reading only when
		// termStart says an operand follows.
		op(prefix, 200, 1, "- \\");
	}

	String s;
	int pos;
	// current token: kind 'a' name, 'v' variable, 'i' integer, 'o' other literal, 'p' punctuation,
	// 'e' end; text; whether layout came before it
	char kind;
	String text;
	boolean layout;

	TermParser(String s)
	{
		this.s = s;
		next();
	}

	Term parseAll()
	{
		Term t = parse(1200);
		if (kind != 'e' || s.substring(pos).trim().length() > 0)
			throw error();
		return t;
	}

	IllegalArgumentException error()
	{
		return new IllegalArgumentException("syntax error at " + pos + " in: " + s);
	}

	char at(int i)
	{
		return i < s.length() ? s.charAt(i) : 0;
	}

	boolean alnum(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_';
	}

	void next()
	{
		int start = pos;
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
			pos++;
		// primary needs to know whether whitespace came before a token, to tell f(x), a compound,
		// from f (x), and -1, a number, from - 1.
		layout = pos > start;
		start = pos;
		char c = at(pos);
		if (pos >= s.length()) {
			kind = 'e';
			text = "";
		}
		else if (Character.isDigit(c)) {
			readNumber();
		}
		else if (Character.isLetter(c) || c == '_' || (c == '%' && (Character.isLetter(at(pos + 1)) || at(pos + 1) == '_'))) {
			pos++;
			while (alnum(at(pos)))
				pos++;
			// c is the first character: a lowercase letter makes an atom, while an uppercase
			// letter, '_' or '%' makes a variable, so %name and %Name are both variables.
			kind = Character.isLowerCase(c) ? 'a' : 'v';
			text = s.substring(start, pos);
		}
		else if (c == '\'') {
			kind = 'a';
			text = readQuoted('\'');
		}
		else if (c == '"' || c == '`') {
			readQuoted(c);
			kind = 'o';
			text = s.substring(start, pos);
		}
		else if ("()[]{},|".indexOf(c) >= 0) {
			pos++;
			kind = 'p';
			text = String.valueOf(c);
		}
		else if (c == '!' || c == ';') {
			pos++;
			kind = 'a';
			text = String.valueOf(c);
		}
		else if (SYMBOL.indexOf(c) >= 0) {
			while (at(pos) != 0 && SYMBOL.indexOf(at(pos)) >= 0)
				pos++;
			text = s.substring(start, pos);
			// A lone '.' followed by whitespace or the end of the text is the end token, which
			// lets parseAll accept a final '.'; a '.' inside a run such as =.. stays part of the
			// atom.
			kind = text.equals(".") && (pos >= s.length() || Character.isWhitespace(at(pos))) ? 'e' : 'a';
		}
		else
			throw error();
	}

	void readNumber()
	{
		int start = pos;
		kind = 'i';
		// 0'c reads as the character code of c, so 0'a scans as integer text 97.
		if (at(pos) == '0' && at(pos + 1) == '\'') {
			pos += 2;
			int code = at(pos) == '\\' ? escape() : at(pos++);
			text = Integer.toString(code);
			return;
		}
		// With a 0x, 0o or 0b prefix the digits are turned into decimal text, so 0x1F becomes 31;
		// the value is read as a long, and primary turns text too large for an int into a type 5
		// term.
		if (at(pos) == '0' && "xob".indexOf(at(pos + 1)) >= 0) {
			int radix = at(pos + 1) == 'x' ? 16 : at(pos + 1) == 'o' ? 8 : 2;
			pos += 2;
			while (Character.digit(at(pos), radix) >= 0)
				pos++;
			text = Long.toString(Long.parseLong(s.substring(start + 2, pos), radix));
		}
		else {
			while (Character.isDigit(at(pos)))
				pos++;
			// A '.' counts as a decimal point only when a digit follows, so a closing "1." stays
			// integer 1 followed by the end token; an exponent is taken only when digits follow e
			// or E, with or without a sign, as in 1.5e-3.
			if (at(pos) == '.' && Character.isDigit(at(pos + 1))) {
				kind = 'o';
				pos++;
				while (Character.isDigit(at(pos)))
					pos++;
				if ((at(pos) == 'e' || at(pos) == 'E') && (Character.isDigit(at(pos + 1))
						|| ("+-".indexOf(at(pos + 1)) >= 0 && Character.isDigit(at(pos + 2))))) {
					pos += 2;
					while (Character.isDigit(at(pos)))
						pos++;
				}
			}
			text = s.substring(start, pos);
		}
	}

	/** Reads a quoted item starting at pos and returns its characters. */
	String readQuoted(char q)
	{
		StringBuffer b = new StringBuffer();
		pos++;
		while (true) {
			char c = at(pos);
			// Reaching the end of the text before the closing quote is a syntax error.
			if (pos >= s.length())
				throw error();
			// A doubled quote stands for one quote character, so 'it''s' reads as it's.
			if (c == q) {
				if (at(pos + 1) != q) {
					pos++;
					return b.toString();
				}
				pos += 2;
				b.append(q);
			}
			else if (c == '\\') {
				// A backslash followed by a newline continues the line and adds nothing.
				if (at(pos + 1) == '\n')
					pos += 2;
				else
					b.append((char) escape());
			}
			else {
				b.append(c);
				pos++;
			}
		}
	}

	/** Reads the escape sequence at pos (a backslash) and returns its character. */
	int escape()
	{
		char c = at(pos + 1);
		pos += 2;
		int i = "ntrabfv0".indexOf(c);
		if (i >= 0)
			return "\n\t\r\007\b\f\013\000".charAt(i);
		// \x followed by hex digits, or \ followed by octal digits, gives that code; a closing
		// backslash is optional and is skipped when present.
		if (c == 'x' || Character.isDigit(c)) {
			int start = c == 'x' ? pos : pos - 1;
			int radix = c == 'x' ? 16 : 8;
			while (Character.digit(at(pos), radix) >= 0)
				pos++;
			int v = Integer.parseInt(s.substring(start, pos), radix);
			if (at(pos) == '\\')
				pos++;
			return v;
		}
		if (c == 0)
			throw error();
		return c;
	}

	boolean isPunct(String p)
	{
		return kind == 'p' && text.equals(p);
	}

	void expect(String p)
	{
		if (!isPunct(p))
			throw error();
		next();
	}

	/** True when the current token can begin a term. */
	boolean termStart()
	{
		if (kind == 'e')
			return false;
		if (kind == 'p')
			return "([{".indexOf(text) >= 0;
		// A name that is an infix operator but not a prefix one cannot start an operand, so in "-
		// = a" the '-' is taken as an atom and the result is '='('-',a).
		return kind != 'a' || !infix.containsKey(text) || prefix.containsKey(text);
	}

	/**
	 * The priority of the term last returned by primary or parse: 0 for plain and bracketed terms,
	 * the operator's priority otherwise.
	 */
	int leftPrec;

	Term parse(int max)
	{
		Term left = primary(max);
		int lp = leftPrec;
		while (true) {
			String name = kind == 'a' || isPunct(",") ? text : null;
			int[] op = name == null ? null : (int[]) infix.get(name);
			// The left operand may reach p for yfx but only p-1 for xfx and xfy. In a-b-c, a-b has
			// priority 500, which yfx '-' accepts, giving (a-b)-c. In a=b=c, 700 exceeds 699, the
			// loop stops, and parseAll then fails on the second '='.
			if (op == null || op[0] > max)
				return left;
			int p = op[0];
			if (lp > (op[1] == 2 ? p : p - 1))
				return left;
			next();
			// The right operand may reach p for xfy but only p-1 otherwise, so a,b,c nests to the
			// right as ','(a,','(b,c)).
			Term right = parse(op[1] == 1 ? p : p - 1);
			Term t = new Term(name, 4);
			t.addSubTerm(left);
			t.addSubTerm(right);
			left = t;
			leftPrec = lp = p;
		}
	}

	Term primary(int max)
	{
		leftPrec = 0;
		String tx = text;
		char k = kind;
		if (k == 'e')
			throw error();
		if (k == 'i' || k == 'o' || k == 'v') {
			next();
			if (k == 'v')
				return new Term(tx, 2);
			if (k == 'o')
				return new Term(tx, 5);
			try {
				return new Term(Integer.parseInt(tx));
			} catch (NumberFormatException e) {
				return new Term(tx, 5);
			}
		}
		if (k == 'p') {
			next();
			if (tx.equals("(")) {
				Term t = parse(1200);
				expect(")");
				leftPrec = 0;
				return t;
			}
			if (tx.equals("["))
				return list();
			if (tx.equals("{")) {
				// {} on its own is the atom '{}'; {X} is the compound '{}'(X).
				Term t = new Term("{}", isPunct("}") ? 0 : 4);
				if (t.type == 4)
					t.addSubTerm(parse(1200));
				expect("}");
				leftPrec = 0;
				return t;
			}
			throw error();
		}
		next();
		// An atom followed directly by '(' with no whitespace is a compound whose arguments are
		// parsed at 999 each.
		if (isPunct("(") && !layout) {
			next();
			Term t = new Term(tx, 4);
			args(t);
			expect(")");
			leftPrec = 0;
			return t;
		}
		// A minus sign directly in front of a number joins it: -3 gives integer -3 and -2.5 a type
		// 5 term with text -2.5, while "- 3" becomes '-'(3) through the prefix operator.
		if (tx.equals("-") && (kind == 'i' || kind == 'o') && !layout && Character.isDigit(text.charAt(0))) {
			Term n = primary(0);
			return n.type == 1 ? new Term(-n.IValue) : new Term("-" + n.functor, 5);
		}
		int[] op = (int[]) prefix.get(tx);
		if (op != null && termStart()) {
			// The operand priority is capped by max, so a prefix operator in a tighter context
			// takes a tighter operand.
			int p = Math.min(op[0], max);
			Term t = new Term(tx, 4);
			t.addSubTerm(parse(op[1] == 1 ? p : p - 1));
			leftPrec = p;
			return t;
		}
		return new Term(tx, 0);
	}

	void args(Term t)
	{
		t.addSubTerm(parse(999));
		while (isPunct(",")) {
			next();
			t.addSubTerm(parse(999));
		}
	}

	Term list()
	{
		Term l = new Term("", 3);
		if (isPunct("]")) {
			next();
			return l;
		}
		args(l);
		if (isPunct("|")) {
			next();
			Term tail = parse(999);
			// A proper list after '|' is spliced in, so [a|[b,c]] equals [a,b,c]; any other tail
			// is wrapped from the last element back, so [a,b|T] gives '.'(a,'.'(b,T)).
			if (tail.type == 3)
				l.getVector().addAll(tail.getVector());
			else {
				// a list with an open tail is kept as '.'(H,T) cells, as Prolog writes it
				for (int i = l.getArity() - 1; i >= 0; i--) {
					Term c = new Term(".", 4);
					c.addSubTerm(l.getSubTerm(i));
					c.addSubTerm(tail);
					tail = c;
				}
				expect("]");
				leftPrec = 0;
				return tail;
			}
		}
		expect("]");
		leftPrec = 0;
		return l;
	}
}
