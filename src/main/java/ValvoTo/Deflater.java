package ValvoTo;

import java.io.IOException;
import java.util.zip.Adler32;

/**
 * Base of the zlib stream compressors (RFC 1950): the 2-byte header goes to pending on reset, the
 * Adler-32 of the input is the trailer. Subclasses turn the window into deflate blocks.
 *
 * flushMode: 0 normal, 1 finish requested, 2 final block written, 3 sync flush requested.
 */
abstract class Deflater implements DeflateEngine {
    PendingBuffer pending;
    int flushMode;
    long totalIn;
    byte[] window;
    int strStart;
    int windowEnd;
    byte[] input;
    int inputOffset;
    int inputEnd;
    private final Adler32 adler = new Adler32();
    private boolean syncFlush;
    private boolean trailerRead;

    public void reset() {
        pending.reset();
        pending.put(0x78);
        pending.put(0x9C);
        flushMode = 0;
        totalIn = 0;
        strStart = 0;
        windowEnd = 0;
        input = null;
        inputOffset = 0;
        inputEnd = 0;
        adler.reset();
        syncFlush = false;
        trailerRead = false;
    }

    @Override
    public abstract int deflate(byte[] buf, int off, int len) throws IOException;

    @Override
    public void setInput(byte[] buf, int off, int len) {
        input = buf;
        inputOffset = off;
        inputEnd = off + len;
        totalIn += len;
        adler.update(buf, off, len);
    }

    @Override
    public boolean needsInput() {
        return inputOffset >= inputEnd;
    }

    @Override
    public void flush() {
        if (flushMode == 0) {
            flushMode = 3;
            syncFlush = true;
        }
    }

    @Override
    public boolean isFlushed() {
        return !syncFlush && pending.isEmpty();
    }

    @Override
    public void finish() {
        if (flushMode != 2) {
            flushMode = 1;
        }
        syncFlush = false;
    }

    @Override
    public boolean isFinished() {
        return flushMode == 2 && pending.isEmpty();
    }

    /** Hands out pending bytes; once a sync flush has written its last block, adds the marker. */
    int readOutput(byte[] buf, int off, int len) {
        if (syncFlush && flushMode == 0) {
            syncFlush = false;
            pending.sync();
        }
        return pending.read(buf, off, len);
    }

    @Override
    public int readTrailer(byte[] buf, int off, int len) {
        if (!isFinished() || trailerRead || len < 4) {
            return 0;
        }
        int v = (int) adler.getValue();
        for (int i = 0; i < 4; i++) {
            buf[off + i] = (byte) (v >>> (24 - 8 * i));
        }
        trailerRead = true;
        return 4;
    }
}
