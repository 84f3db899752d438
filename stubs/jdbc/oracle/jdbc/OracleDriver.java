/*
 * Stand-in for Oracle's JDBC driver (OracleDriver, URL prefix jdbc:oracle:), for tests on a machine without a Oracle
 * server: it hands the work on to an in-memory H2 database in H2's Oracle mode (see standin.StandInDriver).
 */
package oracle.jdbc;

public class OracleDriver extends standin.StandInDriver {
    static { register(new OracleDriver()); }

    public OracleDriver() { super("jdbc:oracle:", "Oracle"); }
}
