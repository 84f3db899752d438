/*
 * Stand-in for Vertica's JDBC driver (Driver, URL prefix jdbc:vertica:), for tests on a machine without a Vertica
 * server: it hands the work on to an in-memory H2 database in H2's PostgreSQL mode (see standin.StandInDriver).
 */
package com.vertica.jdbc;

public class Driver extends standin.StandInDriver {
    static { register(new Driver()); }

    public Driver() { super("jdbc:vertica:", "PostgreSQL"); }
}
