package ValvoTo;

import java.util.Locale;

/**
 * Text helpers of the destination and document code; the ones StringUtil also has call it.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return StringUtil.isNullOrEmpty(s);
    }

    /** Names compare ignoring case, null-safe. */
    public static boolean matches(String a, String b) {
        return StringUtil.equalsIgnoreCase(a, b);
    }

    /** True when text holds part, ignoring case. */
    public static boolean containsText(String text, String part) {
        return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    public static String normalize(String s) {
        return StringUtil.normalize(s);
    }

    public static byte[] toBytes(String s) {
        return StringUtil.toBytes(s);
    }

    public static String fromBytes(byte[] b) {
        return StringUtil.fromBytes(b);
    }

    public static String toText(byte[] b) {
        return StringUtil.toText(b);
    }

    /** "true", "yes", "on" and "1" give true, "false", "no", "off" and "0" false, else def. */
    public static boolean parseBool(String s, boolean def) {
        return OsUtils.parseBoolean(s, def);
    }

    /** An identifier in double quotes, embedded quotes doubled: a"b gives "a""b". */
    public static String quote(String name) {
        return name == null ? null : "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Fills {0}, {1}, ... of pattern with args. */
    public static String format(String pattern, Object... args) {
        return MessageFormatter.format(pattern, args);
    }

    /** The message of an error, for logs. */
    public static String describe(Throwable t) {
        return DriverUtils.getMessage(t);
    }
}
