/*
 * Row sink contract: callers check capacity for a row count and row size, then hand the rows over
 * as a charset-tagged byte range.
 */
package ValvoTo;

import java.nio.charset.Charset;

public interface ResultHandler {

	public boolean hasCapacity(int count, int rowSize);

	public boolean fill(int count, ByteChunk bc) throws Exception;

	class ByteChunk {
		public Charset charset;

		public byte[] bytes;

		public int offset;

		public int length;
	}
}
