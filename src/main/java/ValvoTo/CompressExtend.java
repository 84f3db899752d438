package ValvoTo;

/** Bit helpers of the compressors. */
final class CompressExtend {
    private CompressExtend() {
    }

    /** Number of significant bits of value: 0 for 0, 1 for 1, 12 for 4095, 32 for negatives. */
    static int bitLength(int value) {
        return 32 - Integer.numberOfLeadingZeros(value);
    }
}
