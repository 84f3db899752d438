package ValvoTo;

class SessionHeaderPacket extends PacketBase {
    private int flags = 0;

    private int type = 0;

    /**
     * Creates the binary form of the contents of the packet.
     *
     * @return byte[] a binary array.
     */
    @Override
    public byte[] toBytes() {
        // The payload is a four-byte int for flags, then one byte for type; fromBytes must read
        // them in the same order.
        NtlmWriter out = new NtlmWriter();
        out.writeInt(flags);
        out.writeByte((byte) type);

        setPacketType(2);
        setPayload(out.toBytes());
        return super.toBytes();
    }

    /**
     * Creates the contents of the packet from a binary input.
     *
     * @param packetBytes a byte[] containing the binary data to be loaded.
     */
    @Override
    public void fromBytes(byte[] packetBytes) {
        super.fromBytes(packetBytes);

        // read payload
        NtlmWriter payload = new NtlmWriter(getPayload());
        flags = payload.readInt();
        // Masking with 255 keeps type in 0..255 instead of sign-extending the byte.
        type = payload.readByte() & 255;
    }
}
