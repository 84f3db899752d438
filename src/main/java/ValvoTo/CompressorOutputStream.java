package ValvoTo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses what is written into a zlib stream on the sink, through CompressingWriter. The
 * deflate window is 32 KB whatever dictionary size the settings hold; the settings count the
 * processed bytes.
 */
class CompressorOutputStream extends OutputStream {
    private final CompressingWriter writer;
    private final CompressorSettings settings;
    private boolean finished;

    CompressorOutputStream(OutputSink sink, CompressorSettings settings) {
        this.writer = new CompressingWriter(sink);
        this.settings = settings;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) {
            throw new IOException("The compressed stream is already finished.");
        }
        writer.writeDeflated(b, off, len);
        settings.processedSize += len;
    }

    /** Writes the last block and the trailer; the sink stays open. */
    public void finish() throws IOException {
        if (!finished) {
            finished = true;
            writer.flushFinal();
        }
    }

    @Override
    public void close() throws IOException {
        finish();
    }
}
