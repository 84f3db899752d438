/*
 * Stand-in for DB2's JDBC driver (DB2Driver, URL prefix jdbc:db2:), for tests on a machine without a DB2
 * server: it hands the work on to an in-memory H2 database in H2's DB2 mode (see standin.StandInDriver).
 * Its connections are DB2Connections, which name the database of the URL, and it has DB2's catalog view
 * SYSCAT.COLUMNS (made over H2's INFORMATION_SCHEMA).
 */
package com.ibm.db2.jcc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2Driver extends standin.StandInDriver {
    static { register(new DB2Driver()); }

    public DB2Driver() { super("jdbc:db2:", "DB2"); }

    /** DB2's URL may carry properties after the database name (jdbc:db2://server:port/database:user=...;). */
    @Override
    public String h2Url(String url) {
        return super.h2Url(url.replaceFirst("^(jdbc:db2://[^/]*/[^:;]*):.*$", "$1"));
    }

    @Override
    protected Class<? extends Connection> connectionType() { return DB2Connection.class; }

    @Override
    protected void setUp(Connection h2) throws SQLException {
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS SYSCAT");
            s.execute("CREATE VIEW IF NOT EXISTS SYSCAT.COLUMNS (TABSCHEMA, TABNAME, COLNAME, TYPENAME, KEYSEQ, LENGTH, COLNO, SCALE, NULLS, IDENTITY)"
                    + " AS SELECT c.TABLE_SCHEMA, c.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE, k.ORDINAL_POSITION,"
                    + " COALESCE(c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_PRECISION), c.ORDINAL_POSITION - 1, c.NUMERIC_SCALE,"
                    + " CASE c.IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END, CASE c.IS_IDENTITY WHEN 'YES' THEN 'Y' ELSE 'N' END"
                    + " FROM INFORMATION_SCHEMA.COLUMNS c LEFT JOIN (INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
                    + " ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME AND t.CONSTRAINT_TYPE = 'PRIMARY KEY')"
                    + " ON k.TABLE_SCHEMA = c.TABLE_SCHEMA AND k.TABLE_NAME = c.TABLE_NAME AND k.COLUMN_NAME = c.COLUMN_NAME");
        }
    }

    @Override
    protected Object own(Connection h2, String database, Method method, Object[] args) {
        return method.getName().equals("getDatabaseName") ? database : PASS;
    }
}
