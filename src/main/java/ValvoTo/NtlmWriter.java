package ValvoTo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Growable byte buffer shared by the TLS, SSH, SFTP, HTTP/2 and NTLM code. One cursor serves reads
 * and writes: writes go at the cursor and extend the content, reads take bytes from it; rewind()
 * moves it back to the start. Numbers are big-endian (network order) unless a subclass
 * sets littleEndian. "Bytes", "blob", "string" and "text" values carry an SSH uint32 length prefix,
 * "raw" values none.
 */
public class NtlmWriter {
    private static final SecureRandom RANDOM = new SecureRandom();

    protected byte[] buf;
    protected int count;
    protected int pos;
    /** Byte order of the numbers read and written; NTLM messages are little-endian. */
    protected boolean littleEndian;

    public NtlmWriter() {
        this(256);
    }

    /** An empty buffer with room for capacity bytes. */
    public NtlmWriter(int capacity) {
        buf = new byte[Math.max(capacity, 16)];
    }

    /** A buffer holding data (not copied), read from its start. */
    public NtlmWriter(byte[] data) {
        buf = data == null ? new byte[0] : data;
        count = buf.length;
    }

    /** A buffer holding a copy of len bytes of data from off, read from its start. */
    public NtlmWriter(byte[] data, int off, int len) {
        buf = Arrays.copyOfRange(data, off, off + len);
        count = len;
    }

    // ---- primitives

    private void ensure(int end) {
        if (end > buf.length) buf = Arrays.copyOf(buf, Math.max(end, buf.length * 2 + 16));
    }

    private void check(int at, int n) {
        if (at < 0 || n < 0 || at + n > count)
            throw new SftpException("Buffer underflow: " + n + " bytes wanted at " + at + " of " + count + ".");
    }

    /** Stores the n low bytes of v at index at, without moving the cursor. */
    protected void putNumber(int at, long v, int n) {
        ensure(at + n);
        for (int i = 0; i < n; i++) {
            int shift = 8 * (littleEndian ? i : n - 1 - i);
            buf[at + i] = (byte) (v >>> shift);
        }
        if (at + n > count) count = at + n;
    }

    /** Reads an n-byte unsigned number at index at, without moving the cursor. */
    protected long getNumber(int at, int n) {
        check(at, n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            int shift = 8 * (littleEndian ? i : n - 1 - i);
            v |= (buf[at + i] & 0xffL) << shift;
        }
        return v;
    }

    private void writeNumber(long v, int n) {
        putNumber(pos, v, n);
        pos += n;
    }

    private long readNumber(int n) {
        long v = getNumber(pos, n);
        pos += n;
        return v;
    }

    // ---- writing

    public void writeRaw(byte[] data) {
        writeRaw(data, 0, data.length);
    }

    public void writeRaw(byte[] data, int off, int len) {
        ensure(pos + len);
        System.arraycopy(data, off, buf, pos, len);
        pos += len;
        if (pos > count) count = pos;
    }

    public void writeByte(int v) { writeNumber(v, 1); }
    public void writeByte(byte v) { writeNumber(v, 1); }
    public void writeByteValue(int v) { writeNumber(v, 1); }
    public void writeRawByte(byte v) { writeNumber(v, 1); }
    public void writeInt8(int v) { writeNumber(v, 1); }
    public void writeUInt8(int v) { writeNumber(v, 1); }
    public void writeBoolean(boolean v) { writeNumber(v ? 1 : 0, 1); }
    public void writeShort(int v) { writeNumber(v, 2); }
    public void writeTag(short v) { writeNumber(v, 2); }
    public void writeInt(int v) { writeNumber(v, 4); }
    public void writeLong(long v) { writeNumber(v, 8); }

    /** Writes data with a uint32 length prefix (an SSH string or mpint). */
    public void writeBytes(byte[] data) { writeBytes(data, 0, data.length); }
    public void writeBytes(byte[] data, int off, int len) {
        writeInt(len);
        writeRaw(data, off, len);
    }
    public void writeBlob(byte[] data) { writeBytes(data); }
    public void writeByteString(byte[] data) { writeBytes(data); }
    public void writeBlobRange(byte[] data, int off, int len) { writeBytes(data, off, len); }
    public void writeData(byte[] data, int off, int len) { writeBytes(data, off, len); }

    /** Writes s in UTF-8 with a uint32 length prefix. */
    public void writeString(String s) { writeBytes(s.getBytes(StandardCharsets.UTF_8)); }
    public void writeText(String s) { writeString(s); }
    public void writeString(String s, String charset) { writeBytes(s.getBytes(Charset.forName(charset))); }
    public void writeEncoded(String s, String charset) { writeString(s, charset); }
    public void writeEncodedString(String s, String charset) { writeString(s, charset); }

    /** Writes s in ASCII followed by a zero byte. */
    public void writeCString(String s) {
        writeRaw(s.getBytes(StandardCharsets.US_ASCII));
        writeNumber(0, 1);
    }
    public void writeMagic(String s) { writeCString(s); }

    public void putInt(int at, long v) { putNumber(at, v, 4); }
    public void putUInt32At(int at, long v) { putNumber(at, v, 4); }
    public void setIntAt(int at, long v) { putNumber(at, v, 4); }
    public void writeIntAt(int at, long v) { putNumber(at, v, 4); }
    public void writeShortAt(int at, long v) { putNumber(at, v, 2); }

    // ---- reading

    public byte[] readRaw(int n) {
        check(pos, n);
        byte[] r = Arrays.copyOfRange(buf, pos, pos + n);
        pos += n;
        return r;
    }
    public byte[] readBytes(int n) { return readRaw(n); }
    public byte[] readRemaining() { return readRaw(count - pos); }

    /** Copies the next len bytes into dest at off. */
    public void readInto(byte[] dest, int off, int len) {
        check(pos, len);
        System.arraycopy(buf, pos, dest, off, len);
        pos += len;
    }

    public byte readByte() { return (byte) readNumber(1); }
    public boolean readBoolean() { return readNumber(1) != 0; }
    public short readShort() { return (short) readNumber(2); }
    public short readTag() { return (short) readNumber(2); }
    public int readInt() { return (int) readNumber(4); }
    public long readLong() { return readNumber(8); }

    /** Reads a value with a uint32 length prefix. */
    public byte[] readBytes() {
        int n = readInt();
        if (n < 0 || n > count - pos)
            throw new SftpException("Invalid length " + (n & 0xffffffffL) + " in packet.");
        return readRaw(n);
    }
    public byte[] readBlob() { return readBytes(); }
    public byte[] readByteString() { return readBytes(); }

    public String readString() { return new String(readBytes(), StandardCharsets.UTF_8); }
    public String readText() { return readString(); }
    public String readString(String charset) { return new String(readBytes(), Charset.forName(charset)); }
    public String readEncoded(String charset) { return readString(charset); }
    public String readEncodedString(String charset) { return readString(charset); }

    /** Reads ASCII text up to a zero byte (consumed) or the end. */
    public String readCString() {
        int end = pos;
        while (end < count && buf[end] != 0) end++;
        String s = new String(buf, pos, end - pos, StandardCharsets.US_ASCII);
        pos = Math.min(end + 1, count);
        return s;
    }

    /** The SSH extended data type code, read at the cursor. */
    public int getDataType() { return readInt(); }

    // ---- random access

    public byte byteAt(int at) { return (byte) getNumber(at, 1); }
    public byte getByte(int at) { return byteAt(at); }
    public byte getByteAt(int at) { return byteAt(at); }
    public int peek(int at) { return byteAt(at) & 0xff; }
    public int intAt(int at) { return (int) getNumber(at, 4); }
    public int getInt(int at) { return intAt(at); }
    public int getIntAt(int at) { return intAt(at); }

    /** A copy of len bytes from index at. */
    public byte[] readBytesAt(int at, int len) {
        check(at, len);
        return Arrays.copyOfRange(buf, at, at + len);
    }
    public byte[] readSlice(int at, int len) { return readBytesAt(at, len); }
    public byte[] slice(int at, int len) { return readBytesAt(at, len); }

    // ---- state

    public int size() { return count; }
    public int length() { return count; }
    public int getLength() { return count; }
    public int position() { return pos; }
    public int getPosition() { return pos; }
    public int getOffset() { return pos; }
    public int remaining() { return count - pos; }
    public int getRemaining() { return count - pos; }
    public void rewind() { pos = 0; }

    public void setPosition(int p) {
        if (p < 0 || p > count) throw new SftpException("Invalid buffer position " + p + ".");
        pos = p;
    }

    /** Empties the buffer. */
    public void reset() {
        count = 0;
        pos = 0;
    }

    /** Replaces the content with data, read from its start. */
    public void setContent(byte[] data) {
        buf = data;
        count = data.length;
        pos = 0;
    }

    /** A copy of the content. */
    public byte[] toByteArray() { return Arrays.copyOf(buf, count); }
    public byte[] toBytes() { return toByteArray(); }
    public byte[] toByteArrayFrom(int from) { return Arrays.copyOfRange(buf, from, count); }

    /** The backing array, trimmed first so that its length is the content's size. */
    public byte[] getBuffer() {
        if (buf.length != count) buf = Arrays.copyOf(buf, count);
        return buf;
    }
    public byte[] getData() { return getBuffer(); }

    /** Writes a uint32 (the TLS gmt_unix_time). */
    public void writeUInt32(long v) { writeNumber(v, 4); }
    /** Stores a uint24 at index at (the handshake length). */
    public void putUInt24(int at, int v) { putNumber(at, v, 3); }
    /** The uint16 at index at. */
    public int getUInt16At(int at) { return (int) getNumber(at, 2); }
    /** The uint24 at index at. */
    public int getUInt24At(int at) { return (int) getNumber(at, 3); }
    public void skipUInt16(short n) {
        check(pos, n & 0xffff);
        pos += n & 0xffff;
    }
    public void writeUInt24(int v) { writeNumber(v, 3); }
    /** Appends n random bytes. */
    public void writeRandom(int n) {
        byte[] r = new byte[n];
        RANDOM.nextBytes(r);
        writeRaw(r);
    }
    public int readUInt24() { return (int) readNumber(3); }
    public byte[] readRawUnsigned(short n) { return readRaw(n & 0xffff); }
    public byte[] readRawUnsigned(byte n) { return readRaw(n & 0xff); }
}
