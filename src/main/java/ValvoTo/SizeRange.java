package ValvoTo;

/** Legal sizes in bits: min to max in steps of skip (0 when min is the only size). */
public class SizeRange {
    public final int min, max, skip;

    public SizeRange(int min, int max, int skip) {
        this.min = min;
        this.max = max;
        this.skip = skip;
    }

    public boolean contains(int size) {
        if (size < min || size > max) return false;
        return skip == 0 ? size == min : (size - min) % skip == 0;
    }

    /** True when one of ranges holds size. */
    public static boolean isLegal(SizeRange[] ranges, int size) {
        if (ranges != null) for (SizeRange r : ranges) if (r.contains(size)) return true;
        return false;
    }
}
