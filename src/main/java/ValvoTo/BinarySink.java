package ValvoTo;

/**
 * Subclasses decide where written bytes go; write returns nothing.
 */
public abstract class BinarySink {
	/**
	 * Write binary data.
	 * 
	 * @param data the data to be written.
	 */
	public abstract void write(byte[] data);
}
