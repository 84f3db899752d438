/*
 * Decodes one MySQL packet payload held in a single array by moving one cursor forward. It reads
 * fixed-size little-endian integers, length-encoded integers and the byte strings that use them,
 * NUL-terminated strings, and the rest of the payload. Each bounds-checked read calls check before
 * it touches the array, so a failed read leaves the cursor where it was.
 */
package ValvoTo;

import java.nio.charset.Charset;

/**
 * Reads the little-endian fields of one MySQL packet payload, from position 0 on.
 */
class PacketBuffer2 {
    private final byte[] data;
    private int pos;

    PacketBuffer2(byte[] data) {
        this.data = data;
    }

    int position() { return pos; }

    void skip(int n) { pos += n; }

    int remaining() { return data.length - pos; }

    int readByte() throws PacketFormatException {
        check(1);
        return data[pos++] & 0xFF;
    }

    int peek() { return pos < data.length ? data[pos] & 0xFF : -1; }

    long readInt(int size) throws PacketFormatException {
        check(size);
        long v = 0;
        for (int i = 0; i < size; i++) {
            // Byte i is shifted by 8*i, which gives little-endian order: bytes 0x01 0x02 read with
            // size 2 give 0x0201, that is 513.
            v |= (long) (data[pos++] & 0xFF) << (8 * i);
        }
        return v;
    }

    /** A length-encoded integer; -1 for the NULL marker 0xFB. */
    long readLength() throws PacketFormatException {
        // A first byte below 0xFB is the value itself, so 0x05 reads as 5; 0xFC, 0xFD and 0xFE
        // mean the value follows in 2, 3 or 8 bytes.
        int b = readByte();
        switch (b) {
            case 0xFB: return -1;
            case 0xFC: return readInt(2);
            case 0xFD: return readInt(3);
            case 0xFE: return readInt(8);
            default: return b;
        }
    }

    byte[] readBytes(int n) throws PacketFormatException {
        check(n);
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** Length-encoded bytes; null for the NULL marker. */
    byte[] readLengthBytes() throws PacketFormatException {
        long n = readLength();
        return n < 0 ? null : readBytes((int) n);
    }

    String readLengthString(Charset cs) throws PacketFormatException {
        byte[] b = readLengthBytes();
        return b == null ? null : new String(b, cs);
    }

    /** Bytes up to a 0 byte (or the end), which is consumed. */
    byte[] readNulBytes() {
        int end = pos;
        while (end < data.length && data[end] != 0) end++;
        byte[] b = new byte[end - pos];
        System.arraycopy(data, pos, b, 0, b.length);
        // The cursor steps past the terminator, but stops at the array end when no 0 byte was
        // found.
        pos = Math.min(end + 1, data.length);
        return b;
    }

    String readNulString(Charset cs) { return new String(readNulBytes(), cs); }

    String readRestString(Charset cs) {
        String s = new String(data, pos, data.length - pos, cs);
        pos = data.length;
        return s;
    }

    private void check(int n) throws PacketFormatException {
        if (n < 0 || pos + n > data.length) {
            throw new PacketFormatException("Packet too short: " + n + " bytes wanted at " + pos + " of " + data.length + ".");
        }
    }
}
