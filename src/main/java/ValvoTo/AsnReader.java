package ValvoTo;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * BER/DER buffer. Read side: a cursor over the elements between pos and end (enter, readElement,
 * readOid, readBytes, readInteger). Write side: bytes are appended (write, append, writeElement),
 * and wrap puts everything written so far inside one element of the given tag.
 */
class AsnReader {
    private byte[] buf;
    private int count;
    private int pos;
    private int end;
    private int tag = -1;

    public AsnReader() {
        buf = new byte[64];
    }

    public AsnReader(byte[] data) {
        this(data, 0, data.length, -1);
    }

    private AsnReader(byte[] data, int from, int to, int tag) {
        buf = data;
        count = to;
        pos = from;
        end = to;
        this.tag = tag;
    }

    /**
     * Reads the header at off: {tag, header length, content length or -1 when indefinite}, or
     * null when the data ends inside the header.
     */
    static int[] header(byte[] b, int off, int limit) {
        if (off + 2 > limit) return null;
        int t = b[off] & 0xff, p = off + 1;
        if ((t & 0x1f) == 0x1f) {
            while (p < limit && (b[p] & 0x80) != 0) p++;
            if (++p >= limit) return null;
        }
        int l = b[p++] & 0xff;
        if (l == 0x80) return new int[] {t, p - off, -1};
        if (l > 0x80) {
            int n = l & 0x7f;
            if (n > 4) throw new EncodingException(446, "Length field too long.");
            if (p + n > limit) return null;
            l = 0;
            for (int i = 0; i < n; i++) l = (l << 8) | (b[p++] & 0xff);
            if (l < 0) throw new EncodingException(446, "Invalid length.");
        }
        return new int[] {t, p - off, l};
    }

    /** End of the element at off, following nested elements when its length is indefinite. */
    private static int elementEnd(byte[] b, int off, int limit) {
        int[] h = header(b, off, limit);
        if (h == null) throw new EncodingException(446, "Unexpected end of data.");
        int p = off + h[1];
        if (h[2] >= 0) {
            if (p + h[2] > limit) throw new EncodingException(446, "Unexpected end of data.");
            return p + h[2];
        }
        while (p + 1 < limit && (b[p] != 0 || b[p + 1] != 0)) p = elementEnd(b, p, limit);
        if (p + 1 >= limit) throw new EncodingException(446, "Unexpected end of data.");
        return p + 2;
    }

    // ---- reading

    public int getTag() {
        return tag;
    }

    public boolean isEnd() {
        return pos >= end || pos + 1 < end && buf[pos] == 0 && buf[pos + 1] == 0;
    }

    /** Moves into the element at the cursor: the cursor then walks its content. */
    public void enter() {
        AsnReader e = readElement();
        pos = e.pos;
        end = e.end;
        tag = e.tag;
    }

    /** Reads the element at the cursor and returns a reader over its content. */
    public AsnReader readElement() {
        int[] h = header(buf, pos, end);
        if (h == null) throw new EncodingException(446, "Unexpected end of data.");
        int stop = elementEnd(buf, pos, end);
        AsnReader r = new AsnReader(buf, pos + h[1], h[2] < 0 ? stop - 2 : stop, h[0]);
        pos = stop;
        return r;
    }

    /** Content of the next element. */
    public byte[] readBytes() {
        AsnReader e = readElement();
        return Arrays.copyOfRange(buf, e.pos, e.end);
    }

    public String readOid() {
        return decodeOid(readBytes());
    }

    public int readInteger() {
        byte[] v = readBytes();
        return v.length == 0 ? 0 : new BigInteger(v).intValue();
    }

    /** One raw byte at the cursor. */
    public int readByte() {
        if (pos >= end) throw new EncodingException(446, "Unexpected end of data.");
        return buf[pos++] & 0xff;
    }

    static String decodeOid(byte[] v) {
        StringBuilder sb = new StringBuilder();
        long n = 0;
        for (int i = 0; i < v.length; i++) {
            n = (n << 7) | (v[i] & 0x7f);
            if ((v[i] & 0x80) != 0) continue;
            if (sb.length() == 0) {
                int first = n < 80 ? (int) (n / 40) : 2;
                sb.append(first).append('.').append(n - 40L * first);
            } else {
                sb.append('.').append(n);
            }
            n = 0;
        }
        return sb.toString();
    }

    static byte[] encodeOid(String oid) {
        String[] p = oid.split("\\.");
        AsnReader w = new AsnReader();
        for (int i = 1; i < p.length; i++) {
            long n = i == 1 ? Long.parseLong(p[0]) * 40 + Long.parseLong(p[1]) : Long.parseLong(p[i]);
            int k = 0;
            while ((n >>> (7 * (k + 1))) != 0) k++;
            for (; k > 0; k--) w.put((int) ((n >>> (7 * k)) & 0x7f) | 0x80);
            w.put((int) (n & 0x7f));
        }
        return w.toByteArray();
    }

    // ---- writing

    private void put(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    private void ensure(int n) {
        if (count + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
    }

    public void write(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, buf, count, b.length);
        count += b.length;
        end = count;
    }

    public void writeBytes(byte[] b) {
        write(b);
    }

    public void append(byte[] b) {
        write(b);
    }

    /** Writes one element: tag, definite length, content. */
    public void writeElement(int tag, byte[] content) {
        put(tag);
        int n = content.length;
        if (n < 0x80) {
            put(n);
        } else {
            int k = n > 0xffffff ? 4 : n > 0xffff ? 3 : n > 0xff ? 2 : 1;
            put(0x80 | k);
            for (int i = k - 1; i >= 0; i--) put(n >>> (8 * i));
        }
        write(content);
    }

    /** Writes value as a two's complement integer element of the given type (2 is INTEGER). */
    public void writeSignedInt(int value, int type) {
        writeElement(type, BigInteger.valueOf(value).toByteArray());
    }

    /** Puts everything written so far inside one element of the given tag. */
    public void wrap(int tag) {
        byte[] content = toByteArray();
        count = 0;
        writeElement(tag, content);
    }

    public void wrapWithTag(int tag) {
        wrap(tag);
    }

    public void applyTag(int tag) {
        wrap(tag);
    }

    public void writeTag(int tag) {
        wrap(tag);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }
}
