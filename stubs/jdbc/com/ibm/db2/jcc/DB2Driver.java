/*
 * Stand-in for DB2's JDBC driver (DB2Driver, URL prefix jdbc:db2:), for tests on a machine without a DB2
 * server: it hands the work on to an in-memory H2 database in H2's DB2 mode (see standin.StandInDriver).
 */
package com.ibm.db2.jcc;

public class DB2Driver extends standin.StandInDriver {
    static { register(new DB2Driver()); }

    public DB2Driver() { super("jdbc:db2:", "DB2"); }
}
