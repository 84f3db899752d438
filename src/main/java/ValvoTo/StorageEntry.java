package ValvoTo;

/**
 * A value kept in shared storage, with the time it was written.
 */
public class StorageEntry {
    private final byte[] data;
    private final long written;

    public StorageEntry(byte[] data) {
        this(data, System.currentTimeMillis());
    }

    public StorageEntry(byte[] data, long written) {
        this.data = data;
        this.written = written;
    }

    public byte[] getData() { return data; }

    public long getWritten() { return written; }
}
