package ValvoTo;

/**
 * Compressed output waiting to be read. Only whole bytes count as pending; the bits of an
 * unfinished byte stay until more blocks follow or finish/sync aligns them.
 */
class PendingBuffer extends BitWriter {
    private int readPos;

    public boolean isEmpty() {
        return readPos == count;
    }

    /** Moves up to len pending bytes into b and returns how many were moved. */
    public int read(byte[] b, int off, int len) {
        int n = Math.min(len, count - readPos);
        System.arraycopy(buf, readPos, b, off, n);
        readPos += n;
        if (readPos == count) {
            readPos = 0;
            count = 0;
        }
        return n;
    }

    /** Ends the stream after its final block: the last byte is padded out. */
    public void finish() {
        alignToByte();
    }

    /** Sync flush: an empty stored block, so that all data so far can be decoded. */
    public void sync() {
        writeBits(0, 3);
        alignToByte();
        put(0);
        put(0);
        put(0xFF);
        put(0xFF);
    }

    public void reset() {
        readPos = 0;
        clear();
    }
}
