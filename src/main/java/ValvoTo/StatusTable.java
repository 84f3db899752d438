package ValvoTo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The REPLICATE status table in the destination database: one row per replicated table with the
 * columns of ReplicateStatusTable (TableName, LastModTime, LastRunTime, Status, Info). load reads a
 * table's row, write records a run.
 */
class StatusTable {
    static final String DEFAULT_NAME = "REPLICATE_STATUS";

    private final Connection connection;
    private final boolean ownConnection;
    private final String catalog, schema, tableName;
    private boolean entry;
    private DateCalculator lastModified, lastFetch;
    private String status, info;

    StatusTable(Connection connection, boolean ownConnection, String tableName) throws Exception {
        this.connection = connection;
        this.ownConnection = ownConnection;
        this.catalog = connection.getCatalog();
        String s = null;
        try {
            s = connection.getSchema();
        } catch (java.sql.SQLFeatureNotSupportedException | AbstractMethodError e) {
            // drivers before JDBC 4.1 have no current schema; names stay unqualified
        }
        this.schema = s;
        this.tableName = tableName;
    }

    /** Opens the status table of the destination that a configuration names, creating it when missing. */
    public static StatusTable open(Config config, TableInfo info) throws Exception {
        Connection c = connect(config);
        try {
            StatusTable t = new StatusTable(c, true, DEFAULT_NAME);
            t.ensureTable();
            return t;
        } catch (Exception e) {
            try {
                c.close();
            } catch (Exception x) {
                e.addSuppressed(x);
            }
            throw e;
        }
    }

    /** A connection to the destination, whose embedded database (no CacheConnection) is syncStatusDbFile. */
    static Connection connect(Config config) throws Exception {
        return DestinationConnection.connect(config, ReplicateStatement.syncStatusDbFile);
    }

    public String getTableName() { return tableName; }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }

    Connection getConnection() { return connection; }

    /** Creates the table when the destination has none of that name. */
    void ensureTable() throws Exception {
        if (DestinationConnection.exists(connection, tableName)) return;
        try (java.sql.Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE " + tableName + " (TableName VARCHAR(250) NOT NULL PRIMARY KEY, "
                    + "LastModTime TIMESTAMP, LastRunTime TIMESTAMP, Status VARCHAR(1), Info VARCHAR(4000))");
        }
    }

    /** The key of a request's row: the destination table's name. */
    static String keyOf(ReplicateCommand request) {
        return request.getName();
    }

    /** Reads the row of a request's table; hasEntry tells whether there is one. */
    public void load(ReplicateCommand request) throws Exception {
        entry = false;
        lastModified = lastFetch = null;
        status = info = null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT LastModTime, LastRunTime, Status, Info FROM " + tableName + " WHERE TableName = ?")) {
            ps.setString(1, keyOf(request));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    entry = true;
                    lastModified = toDate(rs.getTimestamp(1));
                    lastFetch = toDate(rs.getTimestamp(2));
                    status = rs.getString(3);
                    info = rs.getString(4);
                }
            }
        }
    }

    private static DateCalculator toDate(Timestamp t) {
        return t == null ? null : new DateCalculator(t.getTime());
    }

    private static Timestamp toTimestamp(DateCalculator d) {
        return d == null ? null : new Timestamp(d.getTime());
    }

    public boolean hasEntry() { return entry; }

    public DateCalculator getLastModifiedTime() { return lastModified; }

    public DateCalculator getLastFetchTime() { return lastFetch; }

    public String getStatus() { return status; }

    public String getInfo() { return info; }

    /**
     * Records a run: date is the new last modified time (a null date keeps the stored one, so a
     * failed window is read again), startDate the run time, status "S" or "E", message the info.
     */
    public void write(ReplicateCommand request, DateCalculator date, DateCalculator startDate, String status,
            String message, int rows, String other) throws Exception {
        String key = keyOf(request);
        if (message != null && message.length() > 4000) message = message.substring(0, 4000);
        int n;
        try (PreparedStatement ps = connection.prepareStatement("UPDATE " + tableName
                + " SET LastModTime = COALESCE(?, LastModTime), LastRunTime = ?, Status = ?, Info = ? WHERE TableName = ?")) {
            ps.setTimestamp(1, toTimestamp(date));
            ps.setTimestamp(2, toTimestamp(startDate));
            ps.setString(3, status);
            ps.setString(4, message);
            ps.setString(5, key);
            n = ps.executeUpdate();
        }
        if (n == 0) {
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + tableName
                    + " (TableName, LastModTime, LastRunTime, Status, Info) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, key);
                ps.setTimestamp(2, toTimestamp(date));
                ps.setTimestamp(3, toTimestamp(startDate));
                ps.setString(4, status);
                ps.setString(5, message);
                ps.executeUpdate();
            }
        }
        if (!connection.getAutoCommit()) connection.commit();
        this.entry = true;
        if (date != null) this.lastModified = date;
        this.lastFetch = startDate;
        this.status = status;
        this.info = message;
    }

    public void close() throws Exception {
        if (ownConnection) connection.close();
    }
}
