/*
 * Serializes a packet as one type byte, a four-byte payload length and the payload, using an
 * NtlmWriter, and parses the same layout back into the two fields.
 */
package ValvoTo;

/** A typed packet: one type byte, a four-byte payload length, then the payload. */
class PacketBase {
    private int packetType;
    private byte[] payload = new byte[0];

    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(int value) {
        packetType = value;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] value) {
        // Null becomes an empty array, so toBytes can always read payload.length.
        payload = value == null ? new byte[0] : value;
    }

    public byte[] toBytes() {
        NtlmWriter out = new NtlmWriter();
        out.writeByte((byte) packetType);
        out.writeInt(payload.length);
        out.writeBytes(payload);
        return out.toBytes();
    }

    public void fromBytes(byte[] packetBytes) {
        NtlmWriter in = new NtlmWriter(packetBytes);
        packetType = in.readByte() & 255;
        int len = in.readInt();
        // The declared length is checked against the bytes left before any payload is read, so a
        // negative or oversized field fails instead of reading past the data.
        if (len < 0 || len > in.remaining()) {
            throw new SftpException(1105, "Packet payload length " + len + " exceeds the data.");
        }
        payload = in.readBytes(len);
    }
}
