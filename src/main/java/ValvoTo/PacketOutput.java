/*
 * Accumulates one packet payload in memory. Integers go out low byte first. A length under 251
 * takes one byte; a larger one takes a marker byte (0xFC, 0xFD or 0xFE) followed by 2, 3 or 8
 * bytes.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;

/**
 * Builds one packet payload with the little-endian field encodings of the protocol.
 */
class PacketOutput extends ByteArrayOutputStream {

    void writeByte(int b) { write(b); }

    void writeInt(long v, int size) {
        for (int i = 0; i < size; i++) write((int) (v >>> (8 * i)));
    }

    void writeLength(long n) {
        if (n < 251) {
            write((int) n);
        } else if (n < 0x10000) {
            // For example, 300 is at least 251 and below 0x10000, so it is written as FC 2C 01.
            write(0xFC);
            writeInt(n, 2);
        } else if (n < 0x1000000) {
            write(0xFD);
            writeInt(n, 3);
        } else {
            write(0xFE);
            writeInt(n, 8);
        }
    }

    void writeLengthBytes(byte[] b) {
        writeLength(b.length);
        write(b, 0, b.length);
    }

    void writeNul(byte[] b) {
        write(b, 0, b.length);
        write(0);
    }

    byte[] toBytes() { return toByteArray(); }
}
