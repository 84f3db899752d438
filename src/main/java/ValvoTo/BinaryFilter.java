package ValvoTo;

/**
 * An in-place, reversible filter over a byte buffer (e.g. a branch converter). filter returns how
 * many leading bytes are final; the rest must be passed again, ahead of the next data.
 */
interface BinaryFilter {
    void reset();

    /** Filters data[0..length) in place, encoding when mode is true, and returns the bytes done. */
    int filter(byte[] data, int length, boolean mode);

    byte[] getProperties();

    void setProperties(byte[] properties);
}
