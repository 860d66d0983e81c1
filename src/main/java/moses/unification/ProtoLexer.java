package moses.unification;

/**
 * Reads the tokens of a term text: names, numbers, quoted atoms, brackets, parentheses and
 * commas. curIdx is the index of the next character to read; each read skips blanks first.
 */
public class ProtoLexer {
	String myStr;
	int curIdx;

	private static final String DELIMITERS = "()[],'\"";

	public ProtoLexer(String str) {
		myStr = str;
		curIdx = 0;
	}

	public int getCurIdx() {
		return curIdx;
	}

	public void setCurIdx(int idx) {
		curIdx = idx;
	}

	/**
	 * Returns "[" after an opening bracket, "[]" for an empty list, a quoted atom with its quotes,
	 * or the next name or number. Returns null at the end or before ")", "]" or ",".
	 */
	public String readID() {
		skipBlanks();
		if (curIdx >= myStr.length()) return null;
		int start = curIdx;
		char c = myStr.charAt(curIdx);
		if (c == '[') {
			curIdx++;
			skipBlanks();
			if (curIdx < myStr.length() && myStr.charAt(curIdx) == ']') {
				curIdx++;
				return "[]";
			}
			return "[";
		}
		if (c == '\'' || c == '"') {
			int end = skipQuoted(curIdx);
			if (end < 0) return null;
			curIdx = end;
			return myStr.substring(start, end);
		}
		while (curIdx < myStr.length() && DELIMITERS.indexOf(myStr.charAt(curIdx)) < 0
				&& !Character.isWhitespace(myStr.charAt(curIdx)))
			curIdx++;
		if (curIdx == start) return null;
		return myStr.substring(start, curIdx);
	}

	public boolean readLPAR() {
		return read('(');
	}

	public boolean readRPAR() {
		return read(')');
	}

	public boolean readLBRKT() {
		return read('[');
	}

	public boolean readRBRKT() {
		return read(']');
	}

	public boolean readCOMMA() {
		return read(',');
	}

	/**
	 * Called after an opening parenthesis: moves to the parenthesis that closes it and returns its
	 * index, or -1 (not moving) if there is none.
	 */
	public int findMatchingRPAR() {
		return findMatching('(', ')');
	}

	/**
	 * Called after an opening bracket: moves to the bracket that closes it and returns its index,
	 * or -1 (not moving) if there is none.
	 */
	public int findMatchingRBRKT() {
		return findMatching('[', ']');
	}

	private int findMatching(char open, char close) {
		int depth = 0;
		for (int i = curIdx; i < myStr.length(); i++) {
			char c = myStr.charAt(i);
			if (c == '\'' || c == '"') {
				i = skipQuoted(i);
				if (i < 0) return -1;
				i--;
			}
			else if (c == open) depth++;
			else if (c == close) {
				if (depth == 0) {
					curIdx = i;
					return i;
				}
				depth--;
			}
		}
		return -1;
	}

	private boolean read(char c) {
		skipBlanks();
		if (curIdx < myStr.length() && myStr.charAt(curIdx) == c) {
			curIdx++;
			return true;
		}
		return false;
	}

	private void skipBlanks() {
		while (curIdx < myStr.length() && Character.isWhitespace(myStr.charAt(curIdx)))
			curIdx++;
	}

	// index after the quote that closes the one at start (a doubled quote or a backslash
	// escapes), or -1
	private int skipQuoted(int start) {
		char q = myStr.charAt(start);
		for (int i = start + 1; i < myStr.length(); i++) {
			char c = myStr.charAt(i);
			if (c == '\\') i++;
			else if (c == q) {
				if (i + 1 < myStr.length() && myStr.charAt(i + 1) == q) i++;
				else return i + 1;
			}
		}
		return -1;
	}
}
