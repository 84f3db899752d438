/*
 * Wraps a source stream and turns each lone CR, lone LF and CRLF pair into CRLF, handing out one
 * byte per read() call. Two fields carry state between calls: the line-ending byte that still owes
 * its LF, and whether the CR just emitted came from a source CR, so that a following source LF is
 * dropped.
 */
package ValvoTo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Normalizes CR, LF and CRLF line endings of the source stream to CRLF.
 */
class LineEndingInputStream extends InputStream {
    private InputStream source = null;
    private int pendingByte = -1;
    private boolean lastWasCr = false;

    LineEndingInputStream(InputStream source) throws IOException {
        this.source = source;
        return;
    }

    @Override
    public int read() throws IOException {
        if (this.pendingByte != -1) {
            if (this.pendingByte == 13) {
                this.lastWasCr = true;
            }
            this.pendingByte = -1;
            return '\n';
        }
        int ret = this.source.read();
        if (this.lastWasCr) {
            this.lastWasCr = false;
            // The LF of a CRLF has already been returned
            if (ret == '\n') {
                // Skips that LF, so source CR LF 'a' yields CR, LF, then 'a' from this recursive
                // read.
                return this.read();
            }
        }
        if ((ret == '\r') || (ret == '\n')) {
            this.pendingByte = ret;
            return '\r';
        }
        return ret;
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        int index = offset;
        // Stops after length bytes or at the end of the array, and returns -1 only when the very
        // first read hits end of stream.
        for (int i = 0; (i < length) && (index < b.length); i++, index++ ) {
            int ret = this.read();
            if (ret == -1) {
                if (index == offset) {
                    return -1;
                }
                break;
            }
            b[index] = (byte) ret;
        }
        return index - offset;
    }

}
