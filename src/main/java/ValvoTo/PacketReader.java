package ValvoTo;

import java.io.ByteArrayOutputStream;

/**
 * 
 * A class aware of packet boundaries.
 * This class collects the bytes passed through the channel and puts them together,
 * returning one complete packet at a time to the caller.
 * 
 */
final class PacketReader {

    private final ByteFilter channel;
    private final ByteArrayOutputStream buffer;
    private long maxPacketSize = 0;

    /**
     * Bytes written to the channel end up in buffer through this sink.
     */
    public PacketReader(ByteFilter channel) {
        this.buffer = new ByteArrayOutputStream();
        this.channel = channel;
        channel.setSink(new BufferSink(buffer));
    }

    public void setMaxPacketSize(long mpSize) {
        maxPacketSize = mpSize;
    }

    public void feed(byte[] b, int offset, int count) {
        channel.write(b, offset, count);
    }

    /**
     * May return null if a packet has not yet been fully received.
     */
    public Packet readPacket() throws Exception {
        // At least 4 bytes are needed before the header is parsed.
        if (buffer.size() < 4) {
            return null;
        }
        byte[] receivedData = buffer.toByteArray();
        Packet packet = Packet.parseHeader(receivedData, maxPacketSize);

        // there could be multiple packets in the buffer.
        // only extract one.
        int packetLength = packet.length;
        // The first packetLength bytes, header included, form the packet, and any surplus stays
        // buffered for the next call. For example, with 10 bytes buffered and a length of 6, the
        // call returns 6 bytes and keeps 4.
        int difference = receivedData.length - packetLength;
        if (difference < 0) {
            return null;
        }
        byte[] buffer = new byte[packetLength];
        System.arraycopy(receivedData, 0, buffer, 0, packetLength);
        packet = new Packet(packet.sequence, buffer);
        this.buffer.reset();
        this.buffer.write(receivedData, packetLength, difference);
        return packet;
    }

    class BufferSink extends ByteSink {

        private ByteArrayOutputStream baos;

        public BufferSink(ByteArrayOutputStream baos) {
            this.baos = baos;
        }

        @Override
        public void write(byte[] r, int offset, int count) {
            baos.write(r, offset, count);
        }
    }
}
