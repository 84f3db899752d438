package ValvoTo;

/** Name matching of table aliases and columns during planning. */
public final class ScanUtil {
    private ScanUtil() {
    }

    /** Equal ignoring case and identifier quotes; a null never matches. */
    public static boolean sameName(String a, String b) {
        return a != null && b != null && strip(a).equalsIgnoreCase(strip(b));
    }

    private static String strip(String s) {
        if (s.length() >= 2 && "`\"[".indexOf(s.charAt(0)) >= 0) return s.substring(1, s.length() - 1);
        return s;
    }
}
