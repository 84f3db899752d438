package ValvoTo;

/**
 * Name helpers for class names.
 */
final class NameUtils {
    private NameUtils() {
    }

    /** The name after the last '.' or '$': "ValvoTo.Outer$Inner" gives "Inner". */
    static String simpleNameOf(String className) {
        int i = Math.max(className.lastIndexOf('.'), className.lastIndexOf('$'));
        return className.substring(i + 1);
    }
}
