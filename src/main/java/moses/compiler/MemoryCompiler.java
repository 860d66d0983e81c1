/*
 * Compiles Java source held in a string with the platform compiler and loads the result without
 * writing to disk. compile wraps the source in an in-memory file object and redirects every class
 * file the compiler writes into a ByteArrayOutputStream stored in classes under its class name. It
 * then asks a new Loader for the class, and Loader.findClass reads the bytes back through get. The
 * table is shared by all compile calls on one instance, so compiling the same name again replaces
 * the stored bytes, while each call loads through its own Loader.
 */
package moses.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles one Java source in memory with the JDK's compiler and loads the class. The class
 * bytes, with those of any nested class, stay here and are served through get.
 */
public class MemoryCompiler implements ClassByteLoader {
	/**
	 * Maps the class name the compiler gives each output file, nested classes included, to the
	 * stream that file was written into; it is filled only by the file manager inside compile.
	 */
	Hashtable classes = new Hashtable();

	public byte[] get(String className) {
		ByteArrayOutputStream out = (ByteArrayOutputStream)classes.get(className);
		// Returns a fresh array on every call; a name this instance never compiled gives null,
		// which makes Loader.findClass throw ClassNotFoundException.
		return out == null ? null : out.toByteArray();
	}

	/**
	 * Compiles source, which declares className in the default package, against the class path
	 * of this program, and returns the loaded class.
	 */
	public Class compile(String className, String source) throws CompilationException {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler returns null on a runtime that has no compiler module, such as a
		// bare JRE.
		if (javac == null)
			throw new CompilationException("no Java compiler in this runtime");
		DiagnosticCollector diags = new DiagnosticCollector();
		// Only output is redirected; reading the class path and everything else still goes through
		// the standard file manager.
		JavaFileManager fm = new ForwardingJavaFileManager(javac.getStandardFileManager(diags, null, null)) {
			public JavaFileObject getJavaFileForOutput(Location l, final String name, JavaFileObject.Kind k, FileObject f) {
				return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + k.extension), k) {
					// The stream is registered when the compiler opens it, not when the file
					// object is made, so classes holds only files that were actually written.
					public OutputStream openOutputStream() {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						classes.put(name, out);
						return out;
					}
				};
			}
		};
		JavaFileObject src = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
			public CharSequence getCharContent(boolean ignore) {
				return source;
			}
		};
		String cp = System.getProperty("java.class.path");
		try {
			// Puts the jar or directory this class was loaded from in front of the JVM class path,
			// so the source can use this program's classes even when java.class.path does not name
			// them; if that location cannot become a file path, the plain class path is kept.
			cp = new File(MemoryCompiler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath() + File.pathSeparator + cp;
		} catch (Exception e) {}
		boolean ok = javac.getTask(null, fm, diags, Arrays.asList(new String[] {"-classpath", cp}), null, Arrays.asList(new JavaFileObject[] {src})).call().booleanValue();
		if (!ok) {
			StringBuffer msg = new StringBuffer("cannot compile " + className);
			for (Object d : diags.getDiagnostics())
				if (((Diagnostic)d).getKind() == Diagnostic.Kind.ERROR)
					msg.append("\nline " + ((Diagnostic)d).getLineNumber() + ": " + ((Diagnostic)d).getMessage(null));
			throw new CompilationException(msg.toString());
		}
		try {
			// The parent is this class's own loader, so any name the parent can load resolves
			// there first, and the compiled bytes serve only names it lacks.
			return new Loader(this, MemoryCompiler.class.getClassLoader()).loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new CompilationException("no class " + className + " in the source");
		}
	}

	/**
	 * Defines the classes whose bytes a ClassByteLoader serves, where its parent has none.
	 */
	public static class Loader extends ClassLoader {
		ClassByteLoader bytes;

		public Loader(ClassByteLoader bytes, ClassLoader parent) {
			super(parent);
			this.bytes = bytes;
		}

		protected Class findClass(String name) throws ClassNotFoundException {
			byte[] b = bytes.get(name);
			if (b == null)
				throw new ClassNotFoundException(name);
			return defineClass(name, b, 0, b.length);
		}
	}
}
