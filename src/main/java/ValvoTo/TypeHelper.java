package ValvoTo;

/** SQL literals of values, written in the style of the target database. */
public final class TypeHelper {
    /** Standard SQL literals: quotes doubled. */
    public static final int ANSI = 1;
    /** MySQL literals: backslashes and quotes escaped with a backslash. */
    public static final int MYSQL = 2;

    private TypeHelper() {
    }

    /** The literal style of a connection: ANSI when it says the server has NO_BACKSLASH_ESCAPES, else def. */
    public static int resolveType(Object connection, int def) {
        if (connection instanceof Config && ((Config) connection).getBoolean("NoBackslashEscapes", false)) return ANSI;
        return def;
    }

    public static String toLiteral(Object value, int type) {
        if (value == null) return "NULL";
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        if (value instanceof Number) return value.toString();
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder("X'");
            for (byte b : (byte[]) value) sb.append(String.format("%02X", b));
            return sb.append('\'').toString();
        }
        return toLiteral(value.toString(), type);
    }

    public static String toLiteral(String value, int type) {
        if (value == null) return "NULL";
        String s = type == MYSQL ? value.replace("\\", "\\\\").replace("'", "\\'") : value.replace("'", "''");
        return "'" + s + "'";
    }
}
