package ValvoTo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte destination of the compressors. Subclasses supply write(int); commit marks the end of a
 * complete unit of output and by default flushes it through.
 */
abstract class OutputSink extends OutputStream {
    public void commit() throws IOException {
        flush();
    }
}
