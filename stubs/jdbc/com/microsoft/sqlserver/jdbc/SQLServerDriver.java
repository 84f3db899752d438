/*
 * Stand-in for SQL Server's JDBC driver (SQLServerDriver, URL prefix jdbc:sqlserver:), for tests on a machine without a SQL Server
 * server: it hands the work on to an in-memory H2 database in H2's MSSQLServer mode (see standin.StandInDriver).
 */
package com.microsoft.sqlserver.jdbc;

public class SQLServerDriver extends standin.StandInDriver {
    static { register(new SQLServerDriver()); }

    public SQLServerDriver() { super("jdbc:sqlserver:", "MSSQLServer"); }
}
