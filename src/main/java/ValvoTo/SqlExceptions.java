package ValvoTo;

import java.sql.SQLException;

/**
 * Makes the SQLExceptions that the driver's JDBC objects (Clob, Blob, ResultSet) throw.
 */
final class SqlExceptions {
    private SqlExceptions() {
    }

    /** An error of the driver with the given message; SQLSTATE HY000, the general error. */
    static SQLException createSqlException(String message) {
        return new SqlException("JDBC", message, "HY000", 0);
    }
}
