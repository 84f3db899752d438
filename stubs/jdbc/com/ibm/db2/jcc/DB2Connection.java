/*
 * Stand-in for DB2's connection type (see DB2Driver): a JDBC connection that also names its database.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;

public interface DB2Connection extends Connection {
    /** The database the URL names. */
    String getDatabaseName();
}
