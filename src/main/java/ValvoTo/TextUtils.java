package ValvoTo;

/** Null-safe text helpers of the engine. */
public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Equal ignoring case; two nulls are equal. */
    public static boolean textEquals(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
