package ValvoTo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the metadata, replication and formatter code. Where OsUtils already does the
 * same thing, the method here calls it.
 */
public final class DriverUtils {
    private static final Pattern PARAMETER = Pattern.compile("\\$?\\{(\\w+)\\}");
    private static final Pattern XML_ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");

    private DriverUtils() {
    }

    // ---- emptiness and comparison ----

    public static boolean isEmpty(String s) {
        return OsUtils.isNullOrEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return OsUtils.isNullOrEmpty(s);
    }

    public static boolean isBlank(String s) {
        return OsUtils.isBlank(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return OsUtils.isEqual(a, b);
    }

    public static boolean equalsText(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }

    public static boolean matchesIgnoreCase(String a, String b) {
        return OsUtils.matchesIgnoreCase(a, b);
    }

    /** Exact (case-sensitive), null-safe comparison. */
    public static boolean matches(String a, String b) {
        return OsUtils.matches(a, b);
    }

    /** Same as matches. */
    public static boolean strictEquals(String a, String b) {
        return matches(a, b);
    }

    /** Same as matches. */
    public static boolean equalsNullSafe(String a, String b) {
        return matches(a, b);
    }

    /** Names compare ignoring case, as OsUtils.equalsName. */
    public static boolean looseEquals(String a, String b) {
        return OsUtils.equalsName(a, b);
    }

    /** Same as looseEquals. */
    public static boolean namesEqual(String a, String b) {
        return OsUtils.equalsName(a, b);
    }

    /** Same as looseEquals. */
    public static boolean namesMatch(String a, String b) {
        return OsUtils.equalsName(a, b);
    }

    /** Same as looseEquals. */
    public static boolean sameName(String a, String b) {
        return OsUtils.equalsName(a, b);
    }

    /** Same as looseEquals. */
    public static boolean identifiersEqual(String a, String b) {
        return OsUtils.equalsName(a, b);
    }

    public static boolean contains(String s, String part) {
        return OsUtils.contains(s, part, false);
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        return OsUtils.contains(s, part, ignoreCase);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** The index of the first part equal to value (trimmed, ignoring case), or -1. */
    public static int indexOf(String[] parts, String value) {
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (parts[i] != null && parts[i].trim().equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether s is an optionally signed run of digits. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[-+]?\\d+");
    }

    // ---- case and names ----

    /** Trimmed and lower case: the key under which a name is looked up. */
    public static String normalize(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Upper case, as the target database stores unquoted names. */
    public static String convertCase(String s) {
        return OsUtils.toUpper(s);
    }

    /** Same as convertCase. */
    public static String convertName(String s) {
        return convertCase(s);
    }

    public static String nameOf(Object o) {
        return OsUtils.nameOf(o);
    }

    public static String getName(Object o) {
        return OsUtils.nameOf(o);
    }

    public static String getDisplayName(Object o) {
        return OsUtils.nameOf(o);
    }

    /** An OData name as a native name: "_xHHHH_" escapes become their characters. */
    public static String toNativeName(String name) {
        if (name == null) {
            return null;
        }
        Matcher m = XML_ESCAPE.matcher(name);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }

    /** The entity set of a resource path for a $metadata context: "/Orders(5)?x" gives "Orders". */
    public static String toContextName(String resourcePath) {
        String p = resourcePath == null ? "" : resourcePath;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        for (char c : new char[] {'?', '('}) {
            if (p.indexOf(c) >= 0) {
                p = p.substring(0, p.indexOf(c));
            }
        }
        return p;
    }

    /** 1 for a to-one relationship ("one", "1", "ManyToOne", ...), 0 for a to-many one. */
    public static int parseRelationType(String type) {
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        return t.equals("1") || t.endsWith("one") ? 1 : 0;
    }

    // ---- conversion ----

    public static boolean parseBoolean(String s, boolean def) {
        return OsUtils.parseBoolean(s, def);
    }

    public static boolean toBoolean(String s, boolean def) throws SqlException {
        return OsUtils.toBoolean(s, def);
    }

    /** The integer in s; def when s is null or empty, a DataException when s is not an integer. */
    public static int parseInt(String s, int def) throws DataException {
        try {
            return OsUtils.toInt(s, def);
        } catch (SqlException e) {
            throw new DataException(e.getSource(), e.getMessage());
        }
    }

    public static int toInt(String s, int def) {
        return OsUtils.parseInt(s, def);
    }

    /** The integer in s, or 0. */
    public static int toInt(String s) {
        return OsUtils.parseInt(s, 0);
    }

    public static long toLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double parseDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A number without a needless fraction or exponent: 8.0 gives "8", 0.5 gives "0.5". */
    public static String formatDouble(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        return d == 0 ? "0" : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** Same as formatDouble. */
    public static String formatNumber(double d) {
        return formatDouble(d);
    }

    public static String valueOf(int i) {
        return String.valueOf(i);
    }

    public static String asString(char[] chars) {
        return OsUtils.toText(chars);
    }

    public static char[] toHex(byte[] data, boolean lowerCase) {
        return OsUtils.encode(data, lowerCase);
    }

    public static String toBase64(byte[] data) {
        return OsUtils.toBase64(data);
    }

    // ---- text ----

    public static String format(String pattern, Object... args) {
        return OsUtils.format(pattern, args);
    }

    public static String formatArg(String pattern, Object... args) {
        return OsUtils.format(pattern, args);
    }

    public static String applyTemplate(String text, String template) {
        return OsUtils.applyTemplate(text, template);
    }

    /** Replaces each {name} or ${name} whose name is a key of parameters with its value. */
    public static String replaceParameters(String text, Map<String, String> parameters) {
        Matcher m = PARAMETER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = parameters.containsKey(m.group(1)) ? parameters.get(m.group(1)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(v)));
        }
        return m.appendTail(sb).toString();
    }

    public static String replaceAll(String s, String from, String to) {
        return OsUtils.replaceAll(s, from, to);
    }

    public static String join(String sep, String[] parts, boolean skipEmpty) {
        return OsUtils.join(sep, parts, skipEmpty);
    }

    public static String[] split(String s, char delim) {
        return OsUtils.split(s, false, String.valueOf(delim));
    }

    public static String[] split(String s, boolean trim, char delim) {
        return OsUtils.split(s, trim, String.valueOf(delim));
    }

    public static String[] split(String s, boolean trim, String delim) {
        return OsUtils.split(s, trim, delim);
    }

    /** The non-empty tokens between any of the delimiter characters; null gives null. */
    public static String[] tokenize(String s, boolean trim, String delims) {
        if (s == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (StringTokenizer t = new StringTokenizer(s, delims); t.hasMoreTokens(); ) {
            String tok = t.nextToken();
            tok = trim ? tok.trim() : tok;
            if (!tok.isEmpty()) {
                out.add(tok);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Escapes backslash, tab, newline and carriage return so the value fits one TSV field. */
    public static String tsvEscape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    // ---- errors and system ----

    public static String getMessage(Throwable t) {
        return OsUtils.getMessage(t);
    }

    public static String getErrorMessage(Throwable t) {
        return OsUtils.getMessage(t);
    }

    public static String errorMessage(Throwable t) {
        return OsUtils.getMessage(t);
    }

    public static String messageOf(Throwable t) {
        return OsUtils.getMessage(t);
    }

    public static String describe(Throwable t) {
        return OsUtils.getMessage(t);
    }

    public static String getOsName() {
        return OsUtils.getOsName();
    }

    public static String getSystemProperty(String name, String def) {
        return OsUtils.getProperty(name, def);
    }

    public static String fileUrlToPath(String url) {
        return OsUtils.fileUriToPath(url);
    }
}
