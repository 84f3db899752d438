package ValvoTo;

import java.io.OutputStream;

/** An output that counts what was written to it. */
interface TrackedOutput {
    long getBytesWritten();

    void setBytesWritten(long value);

    OutputStream getStream();

    int getOffset();
}
