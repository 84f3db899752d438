package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The packet layer over the connection's streams: reads whole packets (joining the 16 MB
 * pieces of a long one), writes framed packets, and keeps the first I/O failure, which every
 * later read reports.
 */
class PacketStream {
    private final InputStream in;
    private final OutputStream out;
    private SqlException error;
    private int sequence;
    private QueryRequest pendingQuery;

    PacketStream(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    SqlException getError() {
        return error;
    }

    /** The sequence number that the next packet sent in the current exchange takes. */
    int nextSequence() {
        return sequence;
    }

    /** Reads one packet; its payload is the single chunk of the returned queue. */
    PacketQueue readPacket() throws SqlException {
        PacketQueue queue = new PacketQueue(this);
        queue.addChunk(readPayload());
        return queue;
    }

    byte[] readPayload() throws SqlException {
        if (error != null) throw error;
        try {
            ByteArrayOutputStream payload = null;
            while (true) {
                byte[] header = readFully(4);
                int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
                sequence = (header[3] + 1) & 0xFF;
                byte[] body = readFully(length);
                if (payload == null && length < MessageReader.MAX_PACKET) return body;
                if (payload == null) payload = new ByteArrayOutputStream();
                payload.write(body, 0, length);
                if (length < MessageReader.MAX_PACKET) return payload.toByteArray();
            }
        } catch (IOException ex) {
            throw fail(ex);
        }
    }

    /** Writes framed packets. A failure is kept and raised by the next read. */
    void write(byte[] packet) {
        if (error != null) return;
        try {
            out.write(packet);
            out.flush();
        } catch (IOException ex) {
            fail(ex);
        }
    }

    /** Frames and sends a payload with the next sequence number of this exchange. */
    void send(byte[] payload) throws SqlException {
        write(MessageReader.encode(payload, (byte) sequence));
        if (error != null) throw error;
    }

    /** Starts a command: frames it with sequence 0 and sends it. */
    void sendCommand(byte[] payload) throws SqlException {
        sequence = 0;
        send(payload);
    }

    /**
     * Sends framed packets and, when a reply is expected, returns the queue that reads it;
     * otherwise null.
     */
    PacketQueue exchange(byte[] packet, boolean expectReply) throws SqlException {
        write(packet);
        if (error != null) throw error;
        return expectReply ? new PacketQueue(this) : null;
    }

    /** The side that reads replies; the stream reads them itself. */
    PacketStream getReceiver() {
        return this;
    }

    /** The query that a timeout may cancel while its reply is awaited. */
    void setPendingQuery(QueryRequest query) {
        this.pendingQuery = query;
    }

    QueryRequest getPendingQuery() {
        return pendingQuery;
    }

    /** Marks the stream closed; the owner closes the socket under it. */
    void close() {
        if (error == null) error = new SqlException("PacketStream", "The connection is closed.");
    }

    private byte[] readFully(int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new EOFException("The server closed the connection.");
            off += r;
        }
        return b;
    }

    private SqlException fail(IOException ex) {
        String msg = ErrorUtil.describe(ex);
        if (pendingQuery != null && pendingQuery.isCancelled()) msg = "The query was cancelled: " + msg;
        error = new SqlException("PacketStream", msg, ex);
        return error;
    }
}
