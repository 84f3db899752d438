package ValvoTo;

/** Legal prime (modulus) sizes in bits of an asymmetric algorithm. */
public class PrimeSizeRange extends SizeRange {
    public PrimeSizeRange(int min, int max, int skip) {
        super(min, max, skip);
    }
}
