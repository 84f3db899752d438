package ValvoTo;

import java.io.OutputStream;

/** Receives the bytes of each partition of a split stream. */
interface ChannelDataSink {
    /** Opens partition n stored at location; returns a stream that also gets its bytes, or null. */
    OutputStream handlePartition(int n, String location);

    /** Partition n is complete with this content. */
    void handlePartition(int n, byte[] content);

    void write(int n, byte[] b, int off, int len);
}
