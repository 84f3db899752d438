package ValvoTo;

import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the EDI schema code: file names of schema paths, generated names and lengths.
 */
public final class PathUtils {
    private PathUtils() {
    }

    public static boolean isEmpty(String s) {
        return OsUtils.isNullOrEmpty(s);
    }

    /** Whether a token is missing (null or empty), which ends a record table. */
    public static boolean isName(String token) {
        return isEmpty(token);
    }

    /** Tags and keys compare ignoring case. */
    public static boolean matches(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    /** Trimmed, lower-case type name; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** The last part of a path, after the last '/' or '\'. */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The name of an element of a group: the group and a two-digit position, e.g. "N101". */
    public static String indexedName(String group, int position) {
        return String.format("%s%02d", group, position);
    }

    /**
     * A name not given out before through this cache: the first use of a name keeps it (or gets
     * "1" appended when alwaysNumber is set), later uses get 2, 3, ... appended.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String uniqueName(Map cache, String name, boolean alwaysNumber) {
        Integer count = (Integer) cache.get(name);
        int n = count == null ? 1 : count + 1;
        cache.put(name, n);
        return n == 1 && !alwaysNumber ? name : name + n;
    }

    /** A length or occurrence count of a records file. */
    public static int parseLength(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw createException("Invalid length or count: " + s + ".");
        }
    }

    public static SftpException createException(String message) {
        return new SftpException(message);
    }
}
