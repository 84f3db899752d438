package ValvoTo;

import java.io.IOException;

/**
 * Collects the payload of a COM_STMT_EXECUTE message; toBytes hands it on for framing.
 */
class ExecutePacketWriter implements PacketWriter {
    private final PacketOutput buffer = new PacketOutput();
    private int maxRows;
    private boolean buffered, compressed, closed;
    private String encoding = "UTF-8";
    private long length = -1;

    public void setMaxRows(int maxRows) { this.maxRows = maxRows; }

    public void setBuffered(boolean bufferRows) { this.buffered = bufferRows; }

    public void sendPacket(PacketOutput out) throws IOException {
        checkOpen();
        out.writeTo(buffer);
    }

    /** The reply is read by the stream that the payload is sent on, not by this writer. */
    public void readResponse() throws IOException {
        checkOpen();
    }

    public void setCompressed(boolean compressPacket) { this.compressed = compressPacket; }

    public void write(byte[] data, int offset, int length) throws IOException {
        checkOpen();
        buffer.write(data, offset, length);
    }

    /** Checks a length announced with setLength against what was written. */
    public void finishPacket() throws IOException {
        if (length >= 0 && length != buffer.size()) {
            throw new IOException("Packet length " + buffer.size() + " differs from the announced " + length + ".");
        }
    }

    public void close() { closed = true; }

    public void setEncoding(String encoding) { this.encoding = encoding; }

    public void setLength(long length) { this.length = length; }

    String getEncoding() { return encoding; }

    byte[] toBytes() { return buffer.toBytes(); }

    private void checkOpen() throws IOException {
        if (closed) throw new IOException("The packet writer is closed.");
    }
}
