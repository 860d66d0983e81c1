package moses.compiler;

/**
 * Interface for class byte array loaders
 */
public interface ClassByteLoader {
	public byte[] get(String className);
}
