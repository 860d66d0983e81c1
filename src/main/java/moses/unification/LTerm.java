/*
 * Parses Prolog-style text into trees of terms, constants and variables, prints them back, and
 * unifies two trees. genTerm reads the functor and hands the argument text to getARGS, which
 * recurses into nested brackets and parentheses. A single name table there gives every repeated
 * name one shared object. Lists become chains of '.'/2 terms that end in the constant []. unify
 * records bindings in the caller's Hashtable and also rewrites variable occurrences inside both
 * trees, so a caller that needs the original terms must clone them first.
 */
package moses.unification;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class LTerm implements Cloneable {
	String functor;
	int arity;
	LTerm[] args; // A list of arguments

	private static final int DEBUG=2;

	/**
	 * Arity must be at least 1. Constants and variables pass 1 here and reset it to 0 afterwards.
	 */
	public LTerm(String fct, int anArity) throws LTermWrongArityException {
		functor = fct;
		if (anArity > 0)
			arity = anArity;
		else
			throw new LTermWrongArityException(anArity);
		args = new LTerm[arity];
	}

	/**
	 * Copies the argument references into a fresh array; the argument terms themselves are shared,
	 * not copied.
	 */
	public LTerm(String fct, LTerm[] args) throws LTermWrongArityException {
		this(fct, args.length);
		for (int i = 0; i < args.length; i++)
			this.args[i] = args[i];
	}
	
	// builds a '.'/2 chain ending in [] from the elements of the list
	private static LTerm linkedList2LTerm(LinkedList alist) {
		// Consumes alist from its end and leaves it empty. For [a,b], the first link built is
		// '.'(b,[]) and the next is '.'(a,'.'(b,[])). An empty alist makes the first removeLast
		// throw, and the outer catch turns that into null.
		LTerm lterm = null;
		try {
			LConst tail = new LConst("[]");
			LTerm[] largs = new LTerm[2];
			largs[0] = (LTerm)alist.removeLast(); //element
			largs[1] = tail; //a list
			while (true) {
				lterm = new LTerm("'.'", largs); 

				try {
					largs = new LTerm[2];
					largs[0] = (LTerm)alist.removeLast(); //element
					largs[1] = lterm; //a list
				}
				catch (NoSuchElementException nsee) {
					break;
				}
			}
		} catch (Exception e) {
			lterm = null;
		}
		return lterm;
	}
	
	/**
	 * Deep copy: each argument is cloned through its own class, so constants and variables come
	 * back as their own types.
	 */
	public Object clone() {
		try {
			LTerm newLT = new LTerm(functor, arity);
			for (int i=0; i<arity; i++)
				newLT.args[i] = (LTerm) args[i].clone();
			return newLT;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when the text does not parse.
	 */
	public static LTerm genTerm(String str) {
		ProtoLexer plexer = new ProtoLexer(str);
		String functorn = plexer.readID();
		if (functorn == null) {
			System.out.println("LTerm.genTerm return null for: "+str);
			return null;
		}
		if (functorn.equals("[")) {
			LinkedList args = getARGS(plexer, new Hashtable());
			if (args==null) {
				return null;
			}
			plexer.readRBRKT();
			return linkedList2LTerm(args);
		}
		if (plexer.readLPAR()) {
			LinkedList args = getARGS(plexer, new Hashtable());
			if (args==null) {
				System.out.println("LTerm.genTerm return null for: "+ str + " due to non-parsable args");
				return null;
			}
			plexer.readRPAR();
			try {
				return new LTerm(functorn, LTermList2Array(args));
			} catch (LTermWrongArityException e) {
				return null;
			}
		}
		
		//otherwise, it's a const or variable
		try {
			if (isOfVar(functorn)) return new LVar(functorn);
			else return new LConst(functorn);
		} catch (LTermWrongArityException e) {
			return null;
		}
	}


	/**
	 * X, _, _A, _7 and _x3 are variables; _abc and abc are constants. The string must not be
	 * empty, because charAt(0) is read first.
	 */
	public static boolean isOfVar(String str) {
		// 1) start with a uppercase letter
		if ('A'<=str.charAt(0) && str.charAt(0)<='Z')
			return true;
		else if (str.charAt(0)=='_') {
			if (str.length()==1) return true;
			if (('A'<=str.charAt(1) && str.charAt(1)<='Z') || ('0'<=str.charAt(1) && str.charAt(1)<='9'))
				return true;
			if (str.charAt(1)=='x' && str.length()>2 && ('0'<=str.charAt(2) && str.charAt(2)<='9'))
				return true;
			return false;
		}
		else return false;
	}
	
	private static LTerm[] LTermList2Array(LinkedList LTList) {
		ListIterator iter = LTList.listIterator(0);
		LTerm [] LTerms= new LTerm [LTList.size()];
		int counter = 0;
		while (iter.hasNext()) {
			LTerms[counter++] = (LTerm)iter.next();
		}
		return LTerms;
	}

	/**
	 * Parses a comma-separated run of arguments and stops when no comma follows. A null from any
	 * nested parse is returned straight up, so one bad argument fails the whole call.
	 */
	private static LinkedList getARGS(ProtoLexer plexer, Hashtable varNameConstant) {
		LinkedList LTs = new LinkedList();
		String argn;
		while (true) {
			// read the next argument.
			// if it is a term, have to check if it is of format "functor(args)"
			// we assume that we only accept constant as a name
			argn = plexer.readID();
			if (argn == null) return null;
			else if (argn.equals("[")) { // a list
				// head is the lexer position just after the [ and tail is the matching ] reported
				// by findMatchingRBRKT, negative when none exists. A new lexer then parses the
				// text between them.
				int head=plexer.curIdx;
				int tail = plexer.findMatchingRBRKT();
				if (tail<0)
					return null;
				plexer.readRBRKT();
				// Passing the same varNameConstant down keeps one object per name across every
				// nesting level.
				LinkedList alist = getARGS(new ProtoLexer(plexer.myStr.substring(head, tail)), varNameConstant);
				if (alist==null) return null;
				LTs.addLast(linkedList2LTerm(alist));
			}
			else if (plexer.readLPAR()) { // a term
				int head=plexer.curIdx;
				int tail = plexer.findMatchingRPAR();
				if (tail<0)
					return null;
				plexer.readRPAR();
				LinkedList arglist = getARGS(new ProtoLexer(plexer.myStr.substring(head, tail)), varNameConstant);
				if (arglist==null) return null;
				//recursively parse it out
				try {
					LTs.addLast(new LTerm(argn, LTermList2Array(arglist)));
				} catch(LTermWrongArityException e) {
					return null;
				}
			}
			else { // a constant or variable
				//reuse the term already made for this name
				Object lterm= varNameConstant.get(argn);
				if (lterm != null) {
					LTs.addLast(lterm);
				}
				else {
					// is of var
					try {
						if (isOfVar(argn)) {
							LVar lv =  new LVar(argn);
							varNameConstant.put(argn, lv);
							LTs.addLast(lv);
						}
						else {
							LConst lc = new LConst(argn);
							varNameConstant.put(argn, lc);
							LTs.addLast(lc);
						} 
					} catch (LTermWrongArityException e) {
						return null;
					}
				}
			}
			
			// here to determine whether there are more
			// variables
			// if there is a COMMA, then more arguments
			// otherwise, we are done with the processing
			if (!plexer.readCOMMA())
				break;
		}
		
		return LTs;
	}

	/**
	 * Assumes at least one argument; constants and variables override this method.
	 */
	public String toString() {
		StringBuffer strb = new StringBuffer("[term: "+("functor="+functor)
							+"; "+("arity="+arity)+"; args="); 
		for (int i=0; i<args.length-1; i++) 
			strb.append(args[i].toString()).append(',');
		strb.append(args[args.length-1]).append(']');
		return strb.toString();
	}

	/**
	 * A '.' chain prints as a bracketed list: for '.'(a,'.'(b,[])) this writes [a, then
	 * displayRestList adds ,b] to give [a,b]. Any other term prints as functor(arg,...).
	 */
	StringBuffer displayForm() {
		StringBuffer sb = new StringBuffer();
		if (functor.equals("'.'")) {
			sb.append('[').append(args[0].displayForm());
			// A constant tail of any kind closes the list.
			if (args[1] instanceof LConst) sb.append(']');
			else sb.append(displayRestList(args[1]));
		}
		else {
			for (int i=0; i<arity-1; i++)
				sb.append(args[i].displayForm()).append(',');
			sb.append(args[arity-1].displayForm());
			sb = new StringBuffer(functor).append('(').append(sb).append(')');
		}
		return sb;
	}
	
	private StringBuffer displayRestList(LTerm list) {
		StringBuffer sb = new StringBuffer();
		if (!list.functor.equals("'.'"))
			return sb;
		sb.append(',').append(list.args[0].displayForm());
		if (list.args[1] instanceof LConst) sb.append(']');
		else sb.append(displayRestList(list.args[1]));
		return sb;
	}
	
	public void setArg(int argn, LTerm arg) {
		args[argn] = arg;
	}

	// the Var will bind to the value.
	// and we will have a substitution list if the unification succeeds.
	public boolean unify(LTerm term, Hashtable s) {
		System.out.println("unify called: ["+this.toString()  + "] vs. ["+term.toString()+"]");
		if (term instanceof LVar) {
			if (occurs((LVar) term))
				return false;
			// keep the substitution
			s.put(term, this);
			return true;
		}
		return unifiable(this, term, this, term, s);
	}

	boolean occurs(LVar v) {
		System.out.println("occurs called: ["+this.toString()  + "] vs. ["+v.toString()+"]");
		for (int i = 0; i < args.length; i++)
			if (args[i].occurs(v))
				return true;
		return false;
	}

	/**
	 * Binding a variable also replaces its same-named occurrences in the root that holds it, so
	 * later arguments see the value. For example, p(X,b) against p(a,Y) binds X to a and rewrites
	 * the source to p(a,b). It then binds Y to b and rewrites the target to p(a,b).
	 */
	private boolean unifiable(LTerm src, LTerm trg, LTerm srcRoot,
			LTerm trgRoot, Hashtable s) {
		System.out.println("unifiable called: [" + src.toString() + "] vs. ["+trg.toString()+"]"); 
		// The target variable is checked first, so when both sides are variables the target is
		// bound to the source.
		if (trg instanceof LVar) {
			// Arity zero covers constants and variables, which skip the occurs check.
			if ((src.arity != 0) && (src.occurs((LVar) trg)))
				return false;
			s.put(trg, src);
			trgRoot.replaceVarOccs((LVar) trg, src);
			return true;
		}
		else if (src instanceof LVar) {
			if (trg.occurs((LVar) src))
				return false;
			s.put(src, trg);
			srcRoot.replaceVarOccs((LVar) src, trg);
			return true;
		}
		else if (src instanceof LConst) {
			if ((trg instanceof LConst)
					&& (((LConst) trg).symbol.compareTo(((LConst) src).symbol) == 0))
				return true;
			return false;
		}
		// src and trg are all LTerms of non-constant
		if (src.arity != trg.arity)
			return false;
		// Once arity matches, the functors must also match exactly. The arguments are then paired
		// in order, stopping at the first failure.
		if (src.functor.compareTo(trg.functor) != 0)
			return false;
		for (int i = 0; i < src.args.length; i++)
			if (!unifiable(src.args[i], trg.args[i], srcRoot, trgRoot, s))
				return false;
		return true;
	}

	String getName() {
		return functor;
	}

	/**
	 * Matches variables by name, not by object, and recurses into compound arguments. Only
	 * arguments are replaced, never the receiver itself.
	 */
	void replaceVarOccs(LVar v, LTerm sub) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof LVar) {
				if (args[i].getName().compareTo(v.getName()) == 0) {
					args[i] = sub;
				}
			}
			else if (args[i] instanceof LConst)
				continue;
			else //just term
				args[i].replaceVarOccs(v, sub);
		}
	}
}
