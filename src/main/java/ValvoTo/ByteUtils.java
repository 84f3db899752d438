package ValvoTo;

import java.nio.charset.StandardCharsets;

/** Terminal text and fixed-size big-endian numbers in byte arrays. */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static byte[] encode(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    /** Writes the low size bytes of value at offset, most significant first. */
    public static void putLong(long value, byte[] data, int offset, int size) {
        for (int i = size - 1; i >= 0; i--, value >>>= 8) {
            data[offset + i] = (byte) value;
        }
    }

    /** Reads size bytes at offset, most significant first. */
    public static long getLong(byte[] data, int offset, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | (data[offset + i] & 0xFF);
        }
        return v;
    }
}
