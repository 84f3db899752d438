package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream used to write to a blob.
 * This is the simple implementation. Additional changes are required to avoid the double memory allocation.
 */
class BlobOutputStream extends OutputStream {

	private BlobData blob = null;
	private ByteArrayOutputStream outputStream = null;

	/**
	 * Constructs an outputstream for the given blob.
	 *
	 * @param blobObject  the blob to write to.
	 * @param bAppend true to append to the existing content, false else.
	 */
	public BlobOutputStream(BlobData blobObject, boolean bAppend) {
		// All writes are buffered in memory. The blob is only updated on close, so unclosed writes
		// are lost.
		this.blob = blobObject;
		this.outputStream = new ByteArrayOutputStream();
		// In append mode the existing content is copied in first, so the data is held twice until
		// close.
		if (bAppend) {
			byte b[] = blobObject.getBytes();
			if (b != null && b.length > 0) {
				this.outputStream.write(b, 0, b.length);
			}
		}
	}

	/**
	 * Writes a single byte to the blob.
	 *
	 * @param  b  an  integer from 0 to 255.
	 * @exception IOException If an I/O error has occurred.
	 */
	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits are written. For example, 0x1FF becomes 0xFF.
		write(new byte[]{(byte) (b & 0xff)}, 0, 1);
	}

	/**
	 * Writes a number of bytes to the blob from the specified array.
	 *
	 * @param b a source buffer, should never be <b>null</b>.
	 * @param off an offset within buffer to start read.
	 *            Must not be less than zero or greater than <code>length of the array</code>.
	 * @param len the number of bytes to write.
	 * @exception IOException If the stream is closed.
	 */
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		// A null stream marks the closed state.
		if (this.outputStream == null) {
			throw new IOException("The stream is closed.");
		}
		this.outputStream.write(b, off, len);
	}

	/**
	 * Closes the stream. Once the stream is closed, no writes may proceed.
	 *
	 * @exception IOException If an I/O error has occurred.
	 */
	@Override
	public void close() throws IOException {
		if (this.outputStream != null) {
			this.outputStream.flush();
			// The blob's content is replaced by the whole buffer, including any copied existing
			// bytes.
			this.blob.setBytes(this.outputStream.toByteArray());
		
			this.outputStream.close();
			// Clearing the field makes later closes no-ops and later writes throw.
			this.outputStream = null;
		}
	}
}
