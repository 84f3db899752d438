package ValvoTo;

/** Running CRC-32 (the zip/gzip polynomial 0xEDB88320), also usable one byte at a time. */
class CrcCalculator {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    private int crc = 0xFFFFFFFF;

    /** One step of the raw CRC register (no pre/post inversion), as the zip cipher uses it. */
    static int step(int register, int b) {
        return TABLE[(register ^ b) & 0xFF] ^ (register >>> 8);
    }

    /** A length of zero or less (such as -1 at end of stream) adds nothing. */
    public void update(byte[] buf, int off, int len) {
        int c = crc;
        for (int i = off, end = off + len; i < end; i++) {
            c = TABLE[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        }
        crc = c;
    }

    public int getValue() {
        return ~crc;
    }
}
