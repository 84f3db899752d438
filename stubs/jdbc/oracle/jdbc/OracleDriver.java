/*
 * Stand-in for Oracle's JDBC driver (OracleDriver, URL prefix jdbc:oracle:), for tests on a machine without a Oracle
 * server: it hands the work on to an in-memory H2 database in H2's Oracle mode (see standin.StandInDriver).
 * As Oracle does, it keeps unquoted names in upper case, takes :name bind markers, and has the catalog views
 * all_constraints, all_cons_columns and ALL_SYNONYMS (made over H2's INFORMATION_SCHEMA). Of PL/SQL it runs the
 * blocks of EXECUTE IMMEDIATE statements, whose handler may pass over "table or view does not exist" (SQLCODE -942);
 * a global temporary table ON COMMIT PRESERVE ROWS is H2's plain one, which keeps its rows.
 */
package oracle.jdbc;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver extends standin.StandInDriver {
    static { register(new OracleDriver()); }

    private static final Pattern BLOCK = Pattern.compile("(?is)^\\s*BEGIN\\s.*END;\\s*$");
    private static final Pattern IMMEDIATE = Pattern.compile("(?is)EXECUTE IMMEDIATE '((?:[^']|'')*)'");
    /** H2's error codes for a missing table or view, which Oracle reports as -942. */
    private static final java.util.List<Integer> NO_TABLE = java.util.Arrays.asList(42102, 42103, 42104);

    /** A quoted string (kept) or a :name bind marker (made ?). */
    private static final Pattern MARKER = Pattern.compile("('(?:[^']|'')*')|:\\w+");

    public OracleDriver() { super("jdbc:oracle:", "Oracle"); }

    @Override
    public String h2Url(String url) {
        return super.h2Url(url).replace("DATABASE_TO_UPPER=FALSE", "DATABASE_TO_UPPER=TRUE");
    }

    @Override
    protected void setUp(Connection h2) throws SQLException {
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE VIEW IF NOT EXISTS all_constraints (owner, constraint_name, constraint_type, table_name) AS SELECT CONSTRAINT_SCHEMA,"
                    + " CONSTRAINT_NAME, CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END,"
                    + " TABLE_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS");
            s.execute("CREATE VIEW IF NOT EXISTS all_cons_columns (owner, constraint_name, table_name, column_name, position) AS SELECT"
                    + " CONSTRAINT_SCHEMA, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE");
            s.execute("CREATE VIEW IF NOT EXISTS ALL_SYNONYMS (OWNER, SYNONYM_NAME, TABLE_OWNER, TABLE_NAME) AS SELECT TABLE_SCHEMA,"
                    + " TABLE_NAME, TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE 1 = 0");
        }
    }

    @Override
    protected String rewrite(String sql) {
        return MARKER.matcher(sql).replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : "?")
                .replaceFirst("(?i)\\s+ON COMMIT PRESERVE ROWS\\s*$", "");
    }

    @Override
    protected Object own(Connection h2, String database, Method method, Object[] args) {
        boolean plsql = method.getName().equals("prepareStatement") && args != null && args[0] instanceof String && BLOCK.matcher((String) args[0]).matches();
        return plsql ? block(h2, (String) args[0]) : PASS;
    }

    /** A statement that runs a PL/SQL block's EXECUTE IMMEDIATE statements in turn when it is executed. */
    private static java.sql.PreparedStatement block(Connection h2, String plsql) {
        boolean ignoreMissing = plsql.matches("(?is).*WHEN OTHERS THEN\\s+IF SQLCODE != -942 THEN\\s+RAISE;.*");
        return (java.sql.PreparedStatement) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {java.sql.PreparedStatement.class},
                (proxy, method, args) -> {
            switch (method.getName()) {
                case "execute": case "executeUpdate":
                    Matcher m = IMMEDIATE.matcher(plsql);
                    try (Statement s = h2.createStatement()) {
                        while (m.find()) s.execute(m.group(1).replace("''", "'"));
                    } catch (SQLException e) {
                        if (!ignoreMissing || !NO_TABLE.contains(e.getErrorCode())) throw e;
                    }
                    return method.getName().equals("execute") ? (Object) false : (Object) 0;
                case "getUpdateCount": return 0;
                case "getMoreResults": return false;
                case "getResultSet": case "getWarnings": return null;
                default:
                    if (method.getReturnType() == void.class) return null;
                    throw new java.sql.SQLFeatureNotSupportedException(method.getName() + " on a PL/SQL block");
            }
        });
    }
}
