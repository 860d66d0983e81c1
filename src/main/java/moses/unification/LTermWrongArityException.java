/*
 * Carries a rejected arity and prints it to standard output when constructed.
 */
package moses.unification;

public class LTermWrongArityException extends Exception {
	int wrongArity;
	public LTermWrongArityException(int wrongArity) {
		System.out.println ("LTermWrongArityException: specified arity == "+wrongArity);
		this.wrongArity = wrongArity;
	}
}
