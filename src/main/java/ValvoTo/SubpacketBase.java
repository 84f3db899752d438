package ValvoTo;

import java.util.Arrays;

/**
 * OpenPGP signature subpacket (RFC 4880, 5.2.3.1): a length of one, two or five octets, the type
 * octet (bit 7 marks a critical subpacket) and the body. Subclasses write the body in encodeBody
 * and read it in decodeBody with readNumber and readBytes.
 */
abstract class SubpacketBase {
    protected int type;
    /** Signature version the subpacket belongs to. */
    protected int version;
    protected boolean critical;
    /** Indentation, in tabs, of the lines toString writes for the subpacket's fields. */
    protected int level = 3;
    protected ByteBuilder output = new ByteBuilder();
    private byte[] body = new byte[0];
    private int pos;

    protected void init(int type, int version, boolean critical) {
        this.type = type;
        this.version = version;
        this.critical = critical;
    }

    public int getType() {
        return type;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    protected abstract void encodeBody(ByteBuilder b) throws SftpException;

    protected abstract void decodeBody() throws SftpException;

    /** Writes the whole subpacket to out. */
    public void encode(ByteBuilder out) throws SftpException {
        ByteBuilder b = new ByteBuilder();
        encodeBody(b);
        int len = b.length() + 1;
        if (len < 192) {
            out.append((char) len);
        } else if (len < 8384) {
            out.append((char) (((len - 192) >> 8) + 192));
            out.append((char) ((len - 192) & 0xff));
        } else {
            out.append((char) 255);
            writeNumber(out, len, 4);
        }
        out.append((char) (type | (critical ? 0x80 : 0)));
        out.append(b.getBytes(), b.length());
    }

    /** Reads the subpacket at off and returns the offset after it. */
    public int decode(byte[] data, int off) throws SftpException {
        if (off >= data.length) throw new SftpException(103, "Subpacket is truncated.");
        int first = data[off] & 0xff, len;
        if (first < 192) {
            len = first;
            off += 1;
        } else if (first < 255) {
            if (off + 1 >= data.length) throw new SftpException(103, "Subpacket is truncated.");
            len = ((first - 192) << 8) + (data[off + 1] & 0xff) + 192;
            off += 2;
        } else {
            if (off + 4 >= data.length) throw new SftpException(103, "Subpacket is truncated.");
            len = ((data[off + 1] & 0xff) << 24) | ((data[off + 2] & 0xff) << 16) | ((data[off + 3] & 0xff) << 8) | (data[off + 4] & 0xff);
            off += 5;
        }
        if (len < 1 || len > data.length - off) throw new SftpException(103, "Subpacket is truncated.");
        int t = data[off] & 0xff;
        if ((t & 0x7f) != type) throw new SftpException(104, "Subpacket type " + (t & 0x7f) + " found where " + type + " was expected.");
        critical = (t & 0x80) != 0;
        body = Arrays.copyOfRange(data, off + 1, off + len);
        loadBody();
        return off + len;
    }

    /** Decodes the body just read; SignatureSubpacket defers this until a field is asked for. */
    protected void loadBody() throws SftpException {
        pos = 0;
        decodeBody();
    }

    /** Reads an n-byte big-endian number from the body. */
    protected int readNumber(int n) throws SftpException {
        if (pos + n > body.length) throw new SftpException(103, "Subpacket body is truncated.");
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (body[pos++] & 0xff);
        return v;
    }

    /** Appends len body bytes to dst; -1 takes the rest of the body. */
    protected void readBytes(ByteBuilder dst, int len) throws SftpException {
        if (len < 0) len = body.length - pos;
        if (pos + len > body.length) throw new SftpException(103, "Subpacket body is truncated.");
        dst.append(Arrays.copyOfRange(body, pos, pos + len), len);
        pos += len;
    }

    protected void writeNumber(ByteBuilder b, int v, int n) {
        for (int i = n - 1; i >= 0; i--) b.append((char) ((v >>> (8 * i)) & 0xff));
    }

    protected void writeString(ByteBuilder b, String s) {
        if (s != null) b.append(s);
    }

    /** Starts output with the subpacket's type line; subclasses append their fields. */
    @Override
    public String toString() {
        output.clear();
        output.append("\r\n" + "\t".repeat(Math.max(level - 1, 0)) + "Subpacket type " + type + (critical ? " (critical)" : ""));
        return output.asString();
    }
}
