package ValvoTo;

/** Collects bits least significant first, as deflate packs them, into a growing byte array. */
class BitWriter {
    protected byte[] buf = new byte[4096];
    protected int count;
    private int bits;
    private int bitCount;

    /** Appends the low n bits of value (n at most 16). */
    public void writeBits(int value, int n) {
        bits |= (value & ((1 << n) - 1)) << bitCount;
        bitCount += n;
        while (bitCount >= 8) {
            put(bits);
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    /** Pads the last partial byte with zero bits. */
    public void alignToByte() {
        if (bitCount > 0) {
            put(bits);
        }
        bits = 0;
        bitCount = 0;
    }

    protected void put(int b) {
        if (count == buf.length) {
            buf = java.util.Arrays.copyOf(buf, count * 2);
        }
        buf[count++] = (byte) b;
    }

    protected void clear() {
        count = 0;
        bits = 0;
        bitCount = 0;
    }
}
