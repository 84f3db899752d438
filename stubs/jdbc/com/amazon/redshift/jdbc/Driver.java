/*
 * Stand-in for Redshift's JDBC driver (Driver, URL prefix jdbc:redshift:), for tests on a machine without a Redshift
 * server: it hands the work on to an in-memory H2 database in H2's PostgreSQL mode (see standin.StandInDriver).
 */
package com.amazon.redshift.jdbc;

public class Driver extends standin.StandInDriver {
    static { register(new Driver()); }

    public Driver() { super("jdbc:redshift:", "PostgreSQL"); }
}
