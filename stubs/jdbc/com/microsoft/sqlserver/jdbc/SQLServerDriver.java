/*
 * Stand-in for SQL Server's JDBC driver (SQLServerDriver, URL prefix jdbc:sqlserver:), for tests on a machine without a SQL Server
 * server: it hands the work on to an in-memory H2 database in H2's MSSQLServer mode (see standin.StandInDriver),
 * named by the URL's databaseName. It runs SELECT * INTO t FROM s WHERE ... as a copy of the columns and rows, which H2 lacks.
 */
package com.microsoft.sqlserver.jdbc;

public class SQLServerDriver extends standin.StandInDriver {
    static { register(new SQLServerDriver()); }

    public SQLServerDriver() { super("jdbc:sqlserver:", "MSSQLServer"); }

    /** SQL Server's URL names the database as a property: jdbc:sqlserver://server:port;databaseName=name. */
    @Override
    public String h2Url(String url) {
        return super.h2Url(url.replaceFirst("(?i)^(jdbc:sqlserver:)//[^;]*;(?:.*;)?databaseName=([^;]*).*$", "$1$2"));
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceAll("(?is)^\\s*SELECT (.*?) INTO (\\S+) (FROM .*)$", "CREATE TABLE $2 AS SELECT $1 $3");
    }
}
