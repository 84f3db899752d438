package ValvoTo;

import java.util.Locale;

/**
 * String tests that the commands share, and the index formatter behind CHARINDEX:
 * format(value, {find[, start]}) gives the 1-based position of find in value, from start
 * (1-based, below 1 counts as 1), or 0 when it is not there.
 */
public class StringHelper extends AttributeFormatter {

    @Override
    public String format(String value, String[] params) throws SqlException {
        if (params == null || params.length < 1) {
            throw new SqlException(OsUtils.nameOf(this), "You must set at least one parameter.");
        }
        int start = 1;
        if (params.length > 1 && params[1] != null) {
            try {
                start = Integer.parseInt(params[1].trim());
            } catch (NumberFormatException e) {
                throw new SqlException(OsUtils.nameOf(this), "The start position is not a valid integer. Provided [" + params[1] + "].");
            }
        }
        if (value == null || params[0] == null || params[0].isEmpty()) return "0";
        return String.valueOf(value.indexOf(params[0], Math.max(start, 1) - 1) + 1);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** true/yes/on/1 or false/no/off/0, ignoring case; anything else gives def. */
    public static boolean parseBoolean(Object value, boolean def) {
        return value == null ? def : OsUtils.parseBoolean(value.toString(), def);
    }

    /** True when token is one of the comma- or blank-separated words of list, ignoring case. */
    public static boolean containsToken(String list, String token) {
        if (list == null || token == null) return false;
        for (String t : list.split("[,;\\s]+")) {
            if (t.toUpperCase(Locale.ROOT).equals(token.toUpperCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
