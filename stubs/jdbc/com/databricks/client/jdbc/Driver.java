/*
 * Stand-in for Databricks's JDBC driver (Driver, URL prefix jdbc:databricks:), for tests on a machine without a Databricks
 * server: it hands the work on to an in-memory H2 database in H2's MySQL mode (see standin.StandInDriver).
 */
package com.databricks.client.jdbc;

public class Driver extends standin.StandInDriver {
    static { register(new Driver()); }

    public Driver() { super("jdbc:databricks:", "MySQL"); }
}
