package ValvoTo;

/**
 * An HTTP/2 frame (RFC 7540 section 4.1): a 24-bit payload length, the type, the flags, a 31-bit
 * stream id, then the payload.
 */
class Http2Frame {
    private int type;
    private int flags;
    private int streamId;
    private byte[] payload = new byte[0];

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags & 0xff;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId & 0x7fffffff;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload == null ? new byte[0] : payload;
    }

    /** The payload length. */
    public int getLength() {
        return payload.length;
    }

    public byte[] serialize() {
        NtlmWriter out = new NtlmWriter(9 + payload.length);
        out.writeUInt24(payload.length);
        out.writeByte(type);
        out.writeByte(flags);
        out.writeInt(streamId);
        out.writeRaw(payload);
        return out.toByteArray();
    }

    /** Reads the header and the payload of one whole frame. */
    public void parseFrame(byte[] frame) {
        NtlmWriter in = new NtlmWriter(frame);
        int length = in.readUInt24();
        type = in.readByte() & 0xff;
        flags = in.readByte() & 0xff;
        streamId = in.readInt() & 0x7fffffff;
        if (length > in.remaining()) {
            throw new SftpException(1, "FRAME_SIZE_ERROR: Frame length " + length + " exceeds the data received.");
        }
        payload = in.readRaw(length);
    }
}
