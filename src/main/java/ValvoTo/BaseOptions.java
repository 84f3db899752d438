/*
 * Holds an options block and converts it to and from bytes through NtlmWriter; parse must read the
 * fields in the same order serialize writes them (flags, header, then payload).
 */
package ValvoTo;

/** Options block: flags, a header value and a payload, serialized as two ints and the payload. */
class BaseOptions {
    private int flags;
    private int header;
    private byte[] payload = new byte[0];

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int value) {
        header = value;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] value) {
        // Null becomes an empty array, so serialize can always write the payload.
        payload = value == null ? new byte[0] : value;
    }

    public byte[] serialize() {
        NtlmWriter out = new NtlmWriter();
        out.writeInt(flags);
        out.writeInt(header);
        out.writeBytes(payload);
        return out.toBytes();
    }

    public void parse(byte[] rawData) {
        NtlmWriter in = new NtlmWriter(rawData);
        flags = in.readInt();
        header = in.readInt();
        // The payload takes the length in.remaining() reports once the two ints are read.
        payload = in.readBytes(in.remaining());
    }
}
