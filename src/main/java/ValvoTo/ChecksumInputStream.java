/*
 * Computes a running CRC over every byte returned by bulk reads and checks it against an expected
 * value when the stream is closed, throwing an SftpException on a mismatch. Checking happens only
 * when it is enabled at construction. Single-byte reads and available() throw, and skip() passes
 * straight through, so skipped bytes never enter the CRC.
 */
package ValvoTo;

import java.io.IOException;
import java.io.InputStream;

class ChecksumInputStream extends InputStream
{
	InputStream		  source;    // the subsidiary stream
	CrcCalculator		checksum;  // running checksum
	int						expectedChecksum;

	public ChecksumInputStream(InputStream in,
	   int checksumExpected, boolean enabled) {
		source = in;
		// When disabled, checksum stays null, which turns off both the updates and the close-time
		// check.
		if (enabled) {
			checksum = new CrcCalculator();
			expectedChecksum = checksumExpected;
		}
	}
	@Override
	public int available() throws IOException {
		throw new IOException("Method not supported");
	}
	@Override
	public int read() throws IOException {
		throw new IOException("Method not supported");
	}
	@Override
	public long skip(long n) throws IOException {
		return source.skip(n);
	}
	@Override
	public int read(byte[] buf, int off, int len)
	throws IOException {
		int rtr = source.read(buf, off, len);
		// A count of -1 (end of stream) or 0 leaves the CRC unchanged.
		if (checksum != null && rtr > 0)
			checksum.update(buf, off, rtr);
		return rtr;
	}
	@Override
	public void close() throws IOException {
		// The source is closed before the check, so it is released even when a mismatch throws.
		source.close();
		// check the checksum if this stream was signed
    if (checksum != null && expectedChecksum !=
    	  checksum.getValue()) {
      throw new SftpException(
	      127,
	      "The CRC checksum is incorrect.");
    }
	}
}
