package ValvoTo;

import java.util.Arrays;

/**
 * A packet of a stream. parseHeader and Packet(int, byte[]) serve MySQL wire packets: a 3-byte
 * little-endian payload length and a sequence number. Subclasses are OpenPGP packets (RFC 4880,
 * section 4): decode reads the header and keeps the body, which decodeBody reads on first use
 * (ensureDecoded); encode writes a new-format header and the body from encodeBody, or the body as
 * read when nothing was changed since.
 */
class Packet {
    /** Size of the packet in bytes, header included. */
    int length;
    /** Sequence number of a MySQL packet. */
    int sequence;
    /** The packet's bytes, header included. */
    byte[] data;
    protected int tag;
    /** Text that toString builds. */
    protected LoadState out = new LoadState();
    private byte[] body;
    private int pos;
    private boolean pending;
    private boolean changed;

    protected Packet() {
    }

    Packet(int sequence, byte[] buffer) {
        this.sequence = sequence;
        this.data = buffer;
        this.length = buffer.length;
    }

    /** Reads a MySQL packet header: the returned packet has the length and sequence only. */
    static Packet parseHeader(byte[] b, long maxPacketSize) {
        if (b.length < 4) throw new SftpException(4, "Packet header is incomplete.");
        Packet p = new Packet();
        p.length = ((b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16) + 4;
        p.sequence = b[3] & 0xff;
        if (maxPacketSize > 0 && p.length > maxPacketSize)
            throw new SftpException(4, "Packet of " + p.length + " bytes exceeds the maximum packet size " + maxPacketSize + ".");
        return p;
    }

    public int getTag() {
        return tag;
    }

    protected void setTag(int tag) {
        this.tag = tag;
    }

    protected void markChanged() {
        changed = true;
    }

    /** Writes the body; the base packet writes the body it read. */
    protected void encodeBody(LoadState b) throws SftpException {
        if (body != null) b.writeBytes(body, body.length);
    }

    protected void decodeBody() throws SftpException {
    }

    protected void ensureDecoded() throws SftpException {
        if (pending) {
            pending = false;
            pos = 0;
            decodeBody();
        }
    }

    /** The whole packet with a new-format header. */
    public byte[] encode() throws SftpException {
        byte[] b;
        if (body != null && !changed) {
            b = body;
        } else {
            ensureDecoded();
            LoadState s = new LoadState();
            encodeBody(s);
            b = s.toByteArray();
        }
        LoadState h = new LoadState();
        writeInt(h, 0xC0 | tag, 1);
        if (b.length < 192) {
            writeInt(h, b.length, 1);
        } else if (b.length < 8384) {
            writeInt(h, ((b.length - 192) >> 8) + 192, 1);
            writeInt(h, (b.length - 192) & 0xff, 1);
        } else {
            writeInt(h, 255, 1);
            writeInt(h, b.length, 4);
        }
        h.appendBytes(b);
        return h.toByteArray();
    }

    /** Reads the packet at off (old or new header format); returns the offset after it. */
    public int decode(byte[] d, int off) throws SftpException {
        int start = off;
        if (off >= d.length || (d[off] & 0x80) == 0) throw new SftpException(101, "Invalid packet header.");
        int ctb = d[off++] & 0xff, t, len;
        try {
            if ((ctb & 0x40) != 0) {
                t = ctb & 0x3f;
                int first = d[off++] & 0xff;
                if (first < 192) len = first;
                else if (first < 224) len = ((first - 192) << 8) + (d[off++] & 0xff) + 192;
                else if (first == 255) len = (int) number(d, off, 4, 0);
                else throw new SftpException(102, "Partial body lengths are not supported.");
                if (first == 255) off += 4;
            } else {
                t = (ctb >> 2) & 0x0f;
                int n = new int[] {1, 2, 4, 0}[ctb & 3];
                len = n == 0 ? d.length - off : (int) number(d, off, n, 0);
                off += n;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SftpException(103, "Packet is truncated.");
        }
        if (len < 0 || len > d.length - off) throw new SftpException(103, "Packet is truncated.");
        if (tag != 0 && t != tag) throw new SftpException(104, "Packet tag " + t + " found where " + tag + " was expected.");
        tag = t;
        body = Arrays.copyOfRange(d, off, off + len);
        data = Arrays.copyOfRange(d, start, off + len);
        length = data.length;
        pending = true;
        changed = false;
        return off + len;
    }

    private static long number(byte[] d, int off, int n, long v) {
        for (int i = 0; i < n; i++) v = (v << 8) | (d[off + i] & 0xff);
        return v;
    }

    protected int readUnsigned(int n) throws SftpException {
        if (pos + n > body.length) throw new SftpException(103, "Packet body is truncated.");
        int v = (int) number(body, pos, n, 0);
        pos += n;
        return v;
    }

    /** Appends len body bytes to dst; -1 takes the rest of the body. */
    protected void readTo(LoadState dst, int len) throws SftpException {
        if (len < 0) len = body.length - pos;
        if (pos + len > body.length) throw new SftpException(103, "Packet body is truncated.");
        dst.writeBytes(Arrays.copyOfRange(body, pos, pos + len), len);
        pos += len;
    }

    /** Appends v as an n-byte big-endian number. */
    protected void writeInt(LoadState b, int v, int n) {
        byte[] x = new byte[n];
        for (int i = 0; i < n; i++) x[i] = (byte) (v >>> (8 * (n - 1 - i)));
        b.appendBytes(x);
    }

    /** String-to-key specifier (RFC 4880, 3.7.1): type, hash, then salt and count as the type has. */
    protected void readS2k(S2K s2k) throws SftpException {
        s2k.type = readUnsigned(1);
        s2k.hashAlgorithm = readUnsigned(1);
        if (s2k.type == 1 || s2k.type == 3) {
            LoadState salt = new LoadState();
            readTo(salt, 8);
            s2k.salt = salt.toByteArray();
        }
        if (s2k.type == 3) s2k.count = readUnsigned(1);
        if (s2k.type == 2 || s2k.type > 3) throw new SftpException(105, "Unsupported S2K type " + s2k.type + ".");
    }

    protected void writeS2k(LoadState b, S2K s2k) {
        writeInt(b, s2k.type, 1);
        writeInt(b, s2k.hashAlgorithm, 1);
        if (s2k.type == 1 || s2k.type == 3) b.appendBytes(s2k.salt);
        if (s2k.type == 3) writeInt(b, s2k.count, 1);
    }

    /** Starts out with the packet's tag line; subclasses append their fields. */
    @Override
    public String toString() {
        out.reset();
        out.appendString("Packet tag " + tag + ", " + (body == null ? 0 : body.length) + " body bytes");
        return out.getText();
    }
}
