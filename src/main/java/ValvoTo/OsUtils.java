package ValvoTo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Static helpers shared by the driver: null-safe text comparison and conversion, message
 * formatting, error messages, file paths and the operating system family.
 */
public final class OsUtils {
    private static final long SNOWFLAKE_EPOCH = 1288834974657L;
    private static long lastSnowflakeTime = -1;
    private static int snowflakeSequence;

    private OsUtils() {
    }

    // ---- emptiness ----

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Same as isNullOrEmpty. */
    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String defaultIfEmpty(String s, String def) {
        return isNullOrEmpty(s) ? def : s;
    }

    // ---- comparison ----

    /** Null-safe comparison ignoring case; two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Same as equalsIgnoreCase. */
    public static boolean isEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Same as equalsIgnoreCase. */
    public static boolean isEqualIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Names (tables, columns, aliases, functions) compare ignoring case. */
    public static boolean equalsName(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Same as equalsName. */
    public static boolean areEqual(String a, String b) {
        return equalsName(a, b);
    }

    /** Same as equalsName. */
    public static boolean namesEqual(String a, String b) {
        return equalsName(a, b);
    }

    /** Same as equalsName. */
    public static boolean isSameName(String a, String b) {
        return equalsName(a, b);
    }

    /** Same as equalsIgnoreCase. */
    public static boolean textEquals(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Same as equalsIgnoreCase. */
    public static boolean matchesIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Exact (case-sensitive), null-safe comparison. */
    public static boolean matches(String a, String b) {
        return Objects.equals(a, b);
    }

    /** Same as matches: tests an OS family name as returned by getOsName. */
    public static boolean matchesOs(String family, String os) {
        return matches(family, os);
    }

    /** Same as matches. */
    public static boolean osMatches(String family, String os) {
        return matches(family, os);
    }

    /** Whether a value (such as a procedure type) equals the requested one, ignoring case. */
    public static boolean valueEqualsIgnoreCase(String requested, Object value) {
        return equalsIgnoreCase(requested, value == null ? null : value.toString());
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : s.contains(part);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return contains(s, part, true);
    }

    /** Region comparison ignoring case; false when either text is null. */
    public static boolean regionMatches(String s, int offset, String other, int otherOffset, int len) {
        return s != null && other != null && s.regionMatches(true, offset, other, otherOffset, len);
    }

    // ---- case and names ----

    public static String toUpper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** Upper case, the form in which unquoted identifiers are stored. */
    public static String normalizeCase(String s) {
        return toUpper(s);
    }

    /** The case-independent key of a name. */
    public static String normalizeName(String s) {
        return toUpper(s);
    }

    /** Same as normalizeName. */
    public static String normalizeKey(String s) {
        return normalizeName(s);
    }

    /** Whether a name is enclosed in [], backquotes or double quotes. */
    public static boolean isQuoted(String s) {
        if (s == null || s.length() < 2) {
            return false;
        }
        char f = s.charAt(0), l = s.charAt(s.length() - 1);
        return (f == '[' && l == ']') || ((f == '`' || f == '"') && l == f);
    }

    /** Removes the quotes of a quoted name; with unescape, doubled closing quotes become one. */
    public static String unquote(String s, boolean unescape) {
        if (!isQuoted(s)) {
            return s;
        }
        String close = s.substring(s.length() - 1);
        String inner = s.substring(1, s.length() - 1);
        return unescape ? inner.replace(close + close, close) : inner;
    }

    /** The function or formatter name of a class: "SplitFunction" gives "split". */
    public static String nameOf(Object o) {
        String n = (o instanceof Class ? (Class<?>) o : o.getClass()).getSimpleName();
        for (String suffix : new String[] {"Function", "Formatter"}) {
            if (n.endsWith(suffix) && n.length() > suffix.length()) {
                n = n.substring(0, n.length() - suffix.length());
            }
        }
        return n.toLowerCase(Locale.ROOT);
    }

    /** Same as nameOf. */
    public static String getSourceName(Object o) {
        return nameOf(o);
    }

    /** Same as nameOf. */
    public static String sourceName(Object o) {
        return nameOf(o);
    }

    // ---- conversion ----

    /** true/yes/on/1 and false/no/off/0, ignoring case; anything else gives def. */
    public static boolean parseBoolean(String s, boolean def) {
        if (s == null) {
            return def;
        }
        switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "true": case "yes": case "y": case "on": case "1":
                return true;
            case "false": case "no": case "n": case "off": case "0":
                return false;
            default:
                return def;
        }
    }

    /** The boolean in s; def when s is null or empty, an error when s is not a boolean. */
    public static boolean toBoolean(String s, boolean def) throws SqlException {
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        if (parseBoolean(s, false) == parseBoolean(s, true)) {
            return parseBoolean(s, def);
        }
        throw new SqlException("Core", format("The value [{0}] is not a valid boolean.", s));
    }

    public static String formatBoolean(boolean b) {
        return b ? "true" : "false";
    }

    /** The integer in s (surrounding blanks ignored), or def when there is none. */
    public static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Same as parseInt. */
    public static int parseIntOr(String s, int def) {
        return parseInt(s, def);
    }

    /** The integer in s; def when s is null or empty, an error when s is not an integer. */
    public static int toInt(String s, int def) throws SqlException {
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new SqlException("Core", format("The value [{0}] is not a valid integer.", s));
        }
    }

    /** Same as parseInt. */
    public static int toIntOr(String s, int def) {
        return parseInt(s, def);
    }

    public static short parseShort(String s, short def) {
        try {
            return s == null ? def : Short.parseShort(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String asString(long value) {
        return String.valueOf(value);
    }

    public static String toText(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    /** The hex digits of data, lower or upper case. */
    public static char[] encode(byte[] data, boolean lowerCase) {
        String digits = lowerCase ? "0123456789abcdef" : "0123456789ABCDEF";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = digits.charAt((data[i] >> 4) & 0xF);
            out[2 * i + 1] = digits.charAt(data[i] & 0xF);
        }
        return out;
    }

    public static String toHexString(byte[] data) {
        return data == null ? "" : toText(encode(data, false));
    }

    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] toAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String urlEncode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Escapes s for a JSON string literal, on a single line. */
    public static String jsonEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** s as a JSON string literal; null gives null. */
    public static String jsonQuote(String s) {
        return s == null ? "null" : "\"" + jsonEscape(s) + "\"";
    }

    /**
     * Parses value with the SimpleDateFormat pattern format in the given zone; without a pattern
     * the value is read by DateCalculator.parse (a value without its own zone is UTC when zone is).
     */
    public static DateCalculator parseDate(String value, TimeZone zone, String format) throws Exception {
        if (isNullOrEmpty(format)) {
            return DateCalculator.parse(value, zone.getRawOffset() == 0 && !zone.useDaylightTime());
        }
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(zone);
        return new DateCalculator(f.parse(value).getTime());
    }

    /**
     * A 64-bit Snowflake id: 41 bits of milliseconds since the Snowflake epoch, 5 bits of data
     * center, 5 bits of worker and a 12-bit sequence within the millisecond.
     */
    public static synchronized long nextSnowflakeId(int dataCenterId, int workerId) {
        long now = System.currentTimeMillis();
        if (now == lastSnowflakeTime) {
            snowflakeSequence = (snowflakeSequence + 1) & 0xFFF;
            if (snowflakeSequence == 0) {
                while (now <= lastSnowflakeTime) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            snowflakeSequence = 0;
        }
        lastSnowflakeTime = now;
        return ((now - SNOWFLAKE_EPOCH) << 22) | ((long) (dataCenterId & 0x1F) << 17)
                | ((long) (workerId & 0x1F) << 12) | snowflakeSequence;
    }

    // ---- text ----

    /** Replaces every literal occurrence of from with to. */
    public static String replaceAll(String s, String from, String to) {
        return s == null || isNullOrEmpty(from) ? s : s.replace(from, to);
    }

    /** Same as replaceAll. */
    public static String replace(String s, String from, String to) {
        return replaceAll(s, from, to);
    }

    /** Splits at every literal delimiter, keeping empty parts; null gives null. */
    public static String[] split(String s, String delim) {
        return split(s, false, delim);
    }

    /** Splits at every literal delimiter, keeping empty parts, trimming each when trim is set. */
    public static String[] split(String s, boolean trim, String delim) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int pos;
        while (!delim.isEmpty() && (pos = s.indexOf(delim, start)) >= 0) {
            parts.add(s.substring(start, pos));
            start = pos + delim.length();
        }
        parts.add(s.substring(start));
        if (trim) {
            parts.replaceAll(String::trim);
        }
        return parts.toArray(new String[0]);
    }

    /** Same as split(s, trim, delim). */
    public static String[] splitWith(String s, boolean trim, String delim) {
        return split(s, trim, delim);
    }

    /** Joins the parts with sep; with skipEmpty, null and empty parts are left out. */
    public static String join(String sep, String[] parts, boolean skipEmpty) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String p : parts) {
            if (skipEmpty && isNullOrEmpty(p)) {
                continue;
            }
            if (!first) {
                sb.append(sep);
            }
            first = false;
            sb.append(p);
        }
        return sb.toString();
    }

    public static <K> Enumeration<K> keys(Map<K, ?> map) {
        return Collections.enumeration(map.keySet());
    }

    /**
     * Replaces {0}, {1}, ... in pattern with the arguments; quotes and other text stay as they
     * are, and a placeholder without an argument is kept.
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int i = 0;
        int close;
        while ((close = pattern.indexOf('}', i)) >= 0) {
            int open = pattern.lastIndexOf('{', close);
            String key = open < i ? "" : pattern.substring(open + 1, close);
            if (key.matches("\\d{1,4}") && Integer.parseInt(key) < args.length) {
                sb.append(pattern, i, open).append(args[Integer.parseInt(key)]);
            } else {
                sb.append(pattern, i, close + 1);
            }
            i = close + 1;
        }
        return sb.append(pattern.substring(i)).toString();
    }

    /** Same as format. */
    public static String formatArg(String pattern, Object... args) {
        return format(pattern, args);
    }

    /** Same as format. */
    public static String formatArgs(String pattern, Object... args) {
        return format(pattern, args);
    }

    /** Same as format. */
    public static String formatMessage(String pattern, Object... args) {
        return format(pattern, args);
    }

    /**
     * Fills a ${Name} template from text: each placeholder takes the text up to the literal that
     * follows it, and the result lists the parts as "Name=value;..." (without a final ";").
     * A leading "//" is skipped. For example, "//h:50000/D" with "${Server}:${Port}/${Database}"
     * gives "Server=h;Port=50000;Database=D".
     */
    public static String applyTemplate(String text, String template) {
        String rest = text == null ? "" : text.startsWith("//") ? text.substring(2) : text;
        List<String> names = new ArrayList<>();
        List<String> literals = new ArrayList<>();
        int i = 0;
        while (true) {
            int open = template.indexOf("${", i);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            literals.add(template.substring(i, close < 0 ? template.length() : open));
            if (close < 0) {
                break;
            }
            names.add(template.substring(open + 2, close));
            i = close + 1;
        }
        // literals.get(k) comes before names.get(k); the last literal ends the template
        StringBuilder sb = new StringBuilder();
        if (rest.startsWith(literals.get(0))) {
            rest = rest.substring(literals.get(0).length());
        }
        int k = 0;
        while (k < names.size() && !rest.isEmpty()) {
            // the value ends at the first following literal found; placeholders before it are skipped
            int j = k + 1;
            int end = -1;
            for (; j < literals.size() && end < 0; j++) {
                end = literals.get(j).isEmpty() ? -1 : rest.indexOf(literals.get(j));
            }
            j--;
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(names.get(k)).append('=').append(end < 0 ? rest : rest.substring(0, end));
            rest = end < 0 ? "" : rest.substring(end + literals.get(j).length());
            k = j;
        }
        return sb.toString();
    }

    // ---- errors ----

    /** The message of an error; its class name when it has none. */
    public static String getMessage(Throwable t) {
        return ErrorUtil.describe(t);
    }

    /** Same as getMessage. */
    public static String getErrorMessage(Throwable t) {
        return getMessage(t);
    }

    /** Same as getMessage. */
    public static String errorMessage(Throwable t) {
        return getMessage(t);
    }

    /** Same as getMessage. */
    public static String errorText(Throwable t) {
        return getMessage(t);
    }

    /** Same as getMessage. */
    public static String messageOf(Throwable t) {
        return getMessage(t);
    }

    /** Same as getMessage. */
    public static String describe(Throwable t) {
        return getMessage(t);
    }


    public static String stackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    // ---- system, files and locations ----

    /** The operating system family: "Windows", "Mac" or "Unix". */
    public static String getOsName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? "Windows" : os.startsWith("mac") ? "Mac" : "Unix";
    }

    /** Same as getOsName. */
    public static String getPlatform() {
        return getOsName();
    }

    public static String getProperty(String name, String def) {
        return System.getProperty(name, def);
    }

    /** A global setting: the system property of that name, else the environment variable. */
    public static String getSetting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name);
        }
        return v == null ? def : v;
    }

    public static String combinePath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static long lastModified(String path) throws IOException {
        return Files.getLastModifiedTime(Paths.get(path)).toMillis();
    }

    public static void deleteFile(String path) throws IOException {
        Files.deleteIfExists(Paths.get(path));
    }

    /** The scheme of a URI ("file", "http", ...), or null; a drive letter is not a scheme. */
    public static String getScheme(String uri) {
        int colon = uri == null ? -1 : uri.indexOf(':');
        if (colon < 2) {
            return null;
        }
        String scheme = uri.substring(0, colon);
        return scheme.matches("[A-Za-z][A-Za-z0-9+.-]*") ? scheme : null;
    }

    /** Whether a location names a remote resource (a URI with a scheme other than file). */
    public static boolean isRemoteLocation(String location) {
        String scheme = getScheme(location);
        return scheme != null && !scheme.equalsIgnoreCase("file");
    }

    /** The local path of a file: URI. */
    public static String fileUriToPath(String uri) {
        try {
            return new File(new URI(uri)).getPath();
        } catch (Exception e) {
            String p = uri.substring(uri.indexOf(':') + 1);
            return p.startsWith("//") ? p.substring(2) : p;
        }
    }

    /** The absolute, normalized form of a path, or null when it is not a valid path. */
    public static String resolvePath(String path) {
        try {
            return Paths.get(path).toAbsolutePath().normalize().toString();
        } catch (InvalidPathException e) {
            return null;
        }
    }
}
