package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * One BER element, read incrementally: parse (or read, or decode from outside) may be called again
 * with the data that follows, and returns the offset it reached. Once the element is complete,
 * parsed, decoded, valid and complete are all true. A plain Element keeps its content raw in bytes;
 * subclasses read their parts in decodeContent (or parseSections, or decode(byte[], int)), value
 * elements turn bytes into their value in decode().
 */
class Element {
    /** Expected tag, -1 for any; after reading, the tag found. */
    int tag = -1;
    /** Type number that value elements write with (2 is INTEGER). */
    int length;
    /** Content length, -1 when the length is indefinite. */
    int size;
    /** Raw content. */
    byte[] bytes;
    boolean present = true;
    boolean parsed, decoded, valid, complete;
    /** Tag of an optional part: read only when this tag comes next (-1: any tag; 0: required part). */
    int optional;
    boolean checked;

    private byte[] header;
    private boolean hasHeader;
    private boolean inContent;
    private int remaining;
    private int callStart;
    private int filled;
    private Element part;
    private ByteArrayOutputStream raw;

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /** Whether the element was found in the data and carries a value (NULL does not). */
    public boolean hasParameters() {
        return present && parsed && tag != 5;
    }

    /** Reads as much of the element as data holds from off; returns the offset reached. */
    public int parse(byte[] data, int off) {
        if (parsed || !present) return off;
        if (!hasHeader) {
            int[] h = AsnReader.header(data, off, data.length);
            if (h == null) return off;
            if (tag >= 0 && h[0] != tag)
                throw new EncodingException(446, "Unexpected tag 0x" + Integer.toHexString(h[0]) + ", expected 0x" + Integer.toHexString(tag) + ".");
            tag = h[0];
            size = remaining = h[2];
            header = Arrays.copyOfRange(data, off, off + h[1]);
            off += h[1];
            hasHeader = true;
        }
        byte[] view = size >= 0 && off + remaining < data.length ? Arrays.copyOf(data, off + remaining) : data;
        callStart = off;
        inContent = true;
        int n;
        try {
            n = decode(view, off);
        } finally {
            inContent = false;
        }
        if (size >= 0) {
            remaining -= n - off;
            if (remaining == 0) markDone();
        }
        return n;
    }

    public int read(byte[] data, int off) {
        return parse(data, off);
    }

    /** Reads the content; called from outside it reads the whole element like parse. */
    protected int decode(byte[] data, int off) {
        return inContent ? decodeContent(data, off) : parse(data, off);
    }

    protected int decodeContent(byte[] data, int off) {
        return parseSections(data, off);
    }

    /** Default content: kept raw in bytes, then decode() runs. */
    protected int parseSections(byte[] data, int off) {
        if (size < 0) return readIndefinite(data, off);
        if (bytes == null || bytes.length != size) bytes = new byte[size];
        int n = Math.min(size - filled, data.length - off);
        System.arraycopy(data, off, bytes, filled, n);
        filled += n;
        if (filled == size) decode();
        return off + n;
    }

    private int readIndefinite(byte[] data, int off) {
        if (raw == null) raw = new ByteArrayOutputStream();
        while (true) {
            if (part == null) {
                if (off + 2 > data.length) return off;
                if (data[off] == 0 && data[off + 1] == 0) {
                    bytes = raw.toByteArray();
                    decode();
                    return finishDecode(data, off);
                }
                part = new Element();
            }
            off = part.parse(data, off);
            if (!part.parsed) return off;
            byte[] e = part.getEncoded();
            raw.write(e, 0, e.length);
            part = null;
        }
    }

    /** Turns bytes into the element's value. */
    protected void decode() {
    }

    /**
     * Ends the content: an indefinite length needs its end-of-contents octets; with a definite
     * length nothing may follow inside the content.
     */
    protected int finishDecode(byte[] data, int off) {
        if (size < 0) {
            if (off + 2 > data.length) return off;
            if (data[off] != 0 || data[off + 1] != 0) throw new EncodingException(446, "Error decoding: unexpected data.");
            markDone();
            return off + 2;
        }
        if (off < data.length) throw new EncodingException(446, "Error decoding: unexpected data.");
        return off;
    }

    protected int complete(byte[] data, int off) {
        return finishDecode(data, off);
    }

    /** Whether the content has been read to its end at off. */
    protected boolean atEnd(byte[] data, int off) {
        if (size >= 0) return off - callStart >= remaining;
        return off + 2 <= data.length && data[off] == 0 && data[off + 1] == 0;
    }

    /**
     * Reads parts in order, stopping at the first one not complete; an optional part counts as
     * absent unless its tag comes next.
     */
    protected int readAll(byte[] data, int off, Element... parts) {
        for (Element e : parts) {
            if (e.optional != 0 && !e.checked) {
                boolean end = atEnd(data, off);
                if (!end && off >= data.length) return off;
                e.present = !end && (e.optional < 0 || readTag(data, off) == e.optional);
                e.checked = true;
            }
            off = e.parse(data, off);
            if (e.present && !e.parsed) return off;
        }
        return finishDecode(data, off);
    }

    protected int readTag(byte[] data, int off) {
        return off < data.length ? data[off] & 0xff : -1;
    }

    void markDone() {
        parsed = decoded = valid = complete = true;
    }

    /** The element as read: header and content (definite length for indefinite input). */
    public byte[] getEncoded() {
        if (header != null && size >= 0) {
            byte[] r = Arrays.copyOf(header, header.length + size);
            System.arraycopy(bytes, 0, r, header.length, size);
            return r;
        }
        AsnReader w = new AsnReader();
        encode(w);
        return w.toByteArray();
    }

    public void encode(AsnReader out) {
        if (present) out.writeElement(tag, bytes == null ? new byte[0] : bytes);
    }

    public void writeTo(AsnReader out) {
        encode(out);
    }

    public void write(AsnReader out) {
        encode(out);
    }

    /** Writes parts inside this element's tag. */
    protected void writeAll(AsnReader out, Element... parts) {
        AsnReader b = new AsnReader();
        for (Element e : parts) e.encode(b);
        b.wrap(tag);
        out.write(b.toByteArray());
    }

    /** OBJECT IDENTIFIER, in dotted form in oid. */
    static class Oid extends Element {
        String oid;

        Oid() {
            tag = 6;
        }

        @Override
        protected void decode() {
            oid = AsnReader.decodeOid(bytes);
        }

        @Override
        public void encode(AsnReader out) {
            out.writeElement(6, AsnReader.encodeOid(oid));
        }
    }
}
