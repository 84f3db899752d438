package ValvoTo;

/**
 *
 * Receives data to be sent.
 */
abstract class ByteSink {
	/**
	 * Writes len bytes of data starting at offset. Only unchecked exceptions may escape.
	 */
	public abstract void write(byte[] data, int offset, int len) throws RuntimeException;
}
