package ValvoTo;

public class ByteConverter {
    /** Packs up to the first 8 of len bytes at off into a long, big-endian. */
    public static long toLong(byte[] data, int off, int len) {
        long v = 0;
        for (int i = 0; i < Math.min(len, 8); i++) v = v << 8 | (data[off + i] & 0xff);
        return v;
    }
}
