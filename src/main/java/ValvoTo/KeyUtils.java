package ValvoTo;

/**
 * Builds the tag keys of MetaDescriptor.
 */
final class KeyUtils {
    private KeyUtils() {
    }

    /** The kind number and the class name, e.g. "2:ValvoTo.Table" for an attribute. */
    static String keyOf(String className, int kind) {
        return kind + ":" + className;
    }
}
