package ValvoTo;

import java.io.IOException;

/** A streaming compressor as CompressingWriter drives it. */
interface DeflateEngine {
    void setInput(byte[] buf, int off, int len);

    boolean needsInput();

    /** Writes up to len compressed bytes into buf and returns how many. */
    int deflate(byte[] buf, int off, int len) throws IOException;

    /** Requests a sync flush of all input given so far. */
    void flush();

    boolean isFlushed();

    /** Requests the end of the stream. */
    void finish();

    boolean isFinished();

    /** After isFinished, writes the stream trailer into buf and returns its length. */
    int readTrailer(byte[] buf, int off, int len);
}
