package moses.compiler;

/**
 * Exception for compilation errors.
 */
public class CompilationException extends Exception {
	public CompilationException(String msg) {
		super(msg);
	}
}
