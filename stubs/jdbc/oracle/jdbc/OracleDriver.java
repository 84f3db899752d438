/*
 * Stand-in for Oracle's JDBC driver (OracleDriver, URL prefix jdbc:oracle:), for tests on a machine without a Oracle
 * server: it hands the work on to an in-memory H2 database in H2's Oracle mode (see standin.StandInDriver).
 * As Oracle does, it keeps unquoted names in upper case, takes :name bind markers, and has the catalog views
 * all_constraints, all_cons_columns and ALL_SYNONYMS (made over H2's INFORMATION_SCHEMA).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver extends standin.StandInDriver {
    static { register(new OracleDriver()); }

    /** A quoted string (kept) or a :name bind marker (made ?). */
    private static final Pattern MARKER = Pattern.compile("('(?:[^']|'')*')|:\\w+");

    public OracleDriver() { super("jdbc:oracle:", "Oracle"); }

    @Override
    public String h2Url(String url) {
        return super.h2Url(url).replace("DATABASE_TO_UPPER=FALSE", "DATABASE_TO_UPPER=TRUE");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection h2 = super.connect(url, info);
        if (h2 == null) return null;
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE VIEW IF NOT EXISTS all_constraints (owner, constraint_name, constraint_type, table_name) AS SELECT CONSTRAINT_SCHEMA,"
                    + " CONSTRAINT_NAME, CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END,"
                    + " TABLE_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS");
            s.execute("CREATE VIEW IF NOT EXISTS all_cons_columns (owner, constraint_name, table_name, column_name, position) AS SELECT"
                    + " CONSTRAINT_SCHEMA, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE");
            s.execute("CREATE VIEW IF NOT EXISTS ALL_SYNONYMS (OWNER, SYNONYM_NAME, TABLE_OWNER, TABLE_NAME) AS SELECT TABLE_SCHEMA,"
                    + " TABLE_NAME, TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE 1 = 0");
        }
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
            if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
                args[0] = MARKER.matcher((String) args[0]).replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : "?");
            }
            try {
                return method.invoke(h2, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
