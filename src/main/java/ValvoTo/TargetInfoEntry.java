package ValvoTo;

/** One AV_PAIR of an NTLM target info list: a 2-byte type, a 2-byte length and the value. */
class TargetInfoEntry {
    public int type;
    public byte[] value;

    /** The list terminator (MsvAvEOL). */
    public TargetInfoEntry() {
        this(0, new byte[0]);
    }

    public TargetInfoEntry(int type, byte[] value) {
        this.type = type;
        this.value = value == null ? new byte[0] : value;
    }

    /** Reads the next entry at the reader's cursor. */
    public TargetInfoEntry(NtlmWriter in) {
        type = in.readShort() & 0xffff;
        value = in.readBytes(in.readShort() & 0xffff);
    }

    public byte[] encode() {
        NtlmBuffer out = new NtlmBuffer();
        out.writeShort(type);
        out.writeShort(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }
}
