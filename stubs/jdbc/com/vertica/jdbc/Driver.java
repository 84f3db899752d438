/*
 * Stand-in for Vertica's JDBC driver (Driver, URL prefix jdbc:vertica:), for tests on a machine without a Vertica
 * server: it hands the work on to an in-memory H2 database in H2's PostgreSQL mode (see standin.StandInDriver).
 * As Vertica does, it matches unquoted names ignoring case. It has Vertica's catalog views v_catalog.primary_keys
 * and v_catalog.foreign_keys (made over H2's INFORMATION_SCHEMA), and runs CREATE TABLE t LIKE s INCLUDING
 * PROJECTIONS as a copy of the columns.
 */
package com.vertica.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class Driver extends standin.StandInDriver {
    static { register(new Driver()); }

    public Driver() { super("jdbc:vertica:", "PostgreSQL"); }

    @Override
    public String h2Url(String url) {
        return super.h2Url(url).replace("DATABASE_TO_UPPER=FALSE", "DATABASE_TO_LOWER=TRUE");
    }

    @Override
    protected void setUp(Connection h2) throws SQLException {
        String keys = " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
                + " ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME";
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS v_catalog");
            s.execute("CREATE VIEW IF NOT EXISTS v_catalog.primary_keys (table_schema, table_name, column_name, ordinal_position, constraint_name)"
                    + " AS SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION, k.CONSTRAINT_NAME" + keys
                    + " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY'");
            s.execute("CREATE VIEW IF NOT EXISTS v_catalog.foreign_keys (table_schema, table_name, column_name, constraint_name,"
                    + " reference_table_schema, reference_table_name, reference_column_name) AS SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME,"
                    + " k.CONSTRAINT_NAME, r.TABLE_SCHEMA, r.TABLE_NAME, r.COLUMN_NAME" + keys
                    + " JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS c ON c.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND c.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE r ON r.CONSTRAINT_SCHEMA = c.UNIQUE_CONSTRAINT_SCHEMA AND r.CONSTRAINT_NAME = c.UNIQUE_CONSTRAINT_NAME"
                    + " AND r.ORDINAL_POSITION = k.POSITION_IN_UNIQUE_CONSTRAINT WHERE t.CONSTRAINT_TYPE = 'FOREIGN KEY'");
        }
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceAll("(?i)^\\s*CREATE TABLE (\\S+) LIKE (\\S+) INCLUDING PROJECTIONS\\s*$", "CREATE TABLE $1 AS SELECT * FROM $2 WITH NO DATA");
    }
}
