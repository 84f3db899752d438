/*
 * Keeps a binary value in one byte array that the JDBC Blob methods read, search, overwrite,
 * extend and cut in place. Each public method except free first calls check, directly or through
 * another method, which rejects a freed blob and any position outside 1 to length plus 1. The
 * 1-based position is then turned into an array index by subtracting one.
 */
package ValvoTo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A Blob held in memory: the bytes of a binary column or parameter. Positions are 1-based;
 * setBinaryStream writes through a BlobOutputStream, which stores the bytes when it closes.
 */
class BlobData implements Blob {
    /**
     * Null after free. The array given to the constructor or to setBytes is kept, not copied, so
     * outside changes to it show through.
     */
    private byte[] bytes;

    BlobData(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    /** All the bytes. */
    byte[] getBytes() {
        // Returns the live array, so a caller's writes change the blob; after free it returns
        // null.
        return bytes;
    }

    /** Replaces the content. */
    void setBytes(byte[] content) {
        bytes = content == null ? new byte[0] : content;
    }

    /**
     * Position length plus 1 is allowed so writes can append and reads at the end return an empty
     * array; length only has to be non-negative.
     */
    private void check(long pos, long length) throws SQLException {
        if (bytes == null) throw new SqlException("Blob", "The blob has been freed.");
        if (pos < 1 || pos > bytes.length + 1 || length < 0) {
            throw new SqlException("Blob", "Position " + pos + " is out of range: the blob holds " + bytes.length + " bytes.");
        }
    }

    @Override
    public long length() throws SQLException {
        check(1, 0);
        return bytes.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        check(pos, length);
        // For a 5-byte blob, pos 4 and length 10 give from 3 and end min(5, 13) = 5, so two bytes
        // come back.
        int from = (int) pos - 1;
        return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + length));
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        check(1, 0);
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        check(start, 0);
        // Tries every start from start-1 while the pattern still fits; with 5 bytes and a 2-byte
        // pattern the last index tried is 3, reported as position 4.
        for (int i = (int) start - 1; i + pattern.length <= bytes.length; i++) {
            if (Arrays.equals(bytes, i, i + pattern.length, pattern, 0, pattern.length)) return i + 1;
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] data) throws SQLException {
        return setBytes(pos, data, 0, data.length);
    }

    @Override
    public int setBytes(long pos, byte[] data, int offset, int len) throws SQLException {
        check(pos, len);
        int from = (int) pos - 1;
        // A write that runs past the end first grows the array to exactly from + len.
        if (from + len > bytes.length) bytes = Arrays.copyOf(bytes, from + len);
        System.arraycopy(data, offset, bytes, from, len);
        return len;
    }

    /** Writing from position 1 replaces the content; from the end appends to it. */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        check(pos, 0);
        // Only these two starts are accepted; the flag passed on tells the stream whether to
        // append.
        if (pos != 1 && pos != bytes.length + 1) {
            throw new SqlException("Blob", "A stream writes from position 1 or from the end (" + (bytes.length + 1) + ").");
        }
        return new BlobOutputStream(this, pos != 1);
    }

    @Override
    public void truncate(long len) throws SQLException {
        check(1, len);
        // A len at or above the current length leaves the bytes unchanged.
        if (len < bytes.length) bytes = Arrays.copyOf(bytes, (int) len);
    }

    @Override
    public void free() {
        bytes = null;
    }
}
