package ValvoTo;

import java.sql.JDBCType;

/**
 * The names of the java.sql.Types codes.
 */
final class SqlTypes {
    private SqlTypes() {
    }

    /** The JDBC name of a type, e.g. 12 gives VARCHAR; OTHER for a code JDBC does not name. */
    static String nameOf(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException ex) {
            return JDBCType.OTHER.getName();
        }
    }
}
