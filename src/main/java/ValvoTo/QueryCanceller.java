package ValvoTo;

/**
 * Stops the running query of a server connection: it opens a second connection with the same
 * properties and sends KILL QUERY with the first one's id.
 */
class QueryCanceller {
    private final ConnectionProperties4 properties;
    private final long connectionId;
    private QueryRequest request;
    private Exception error;

    QueryCanceller(ConnectionProperties4 properties, long connectionId) {
        this.properties = properties;
        this.connectionId = connectionId;
    }

    void setRequest(QueryRequest request) { this.request = request; }

    /** The failure of the last cancel, or null. */
    Exception getError() { return error; }

    /**
     * A connection to the server of the properties (Server or host, Port, Database, User,
     * Password and the SSH ones), with every property kept as an option: the same connection the
     * data context opens, built here so the protocol does not need the data context.
     */
    private ConnectionOptions openConnection() {
        String server = properties.getProperty("server");
        if (OsUtils.isEmpty(server)) server = properties.getProperty("host");
        if (OsUtils.isEmpty(server)) server = "127.0.0.1";
        ConnectionOptions con = new ConnectionOptions(properties, server, OsUtils.parseInt(properties.getProperty("port"), 3306),
            properties.getProperty("database"), properties.getProperty("user"), properties.getProperty("password"),
            OsUtils.parseBoolean(properties.getProperty("UseSSH"), false), properties.getProperty("SSHServer"),
            OsUtils.parseInt(properties.getProperty("SSHPort"), 22), properties.getProperty("SSHUser"),
            properties.getProperty("SSHPassword"), properties.getProperty("SSHServerFingerPrint"), false);
        for (String name : properties.getPropertyNames()) con.setOption(name, properties.getProperty(name));
        return con;
    }

    /** Runs on the timer thread, so a failure is kept for getError rather than thrown. */
    void cancel() {
        if (request != null) request.setCancelled();
        ConnectionOptions con = null;
        try {
            con = openConnection();
            con.connect();
            new ConnectionContext("KILL QUERY " + connectionId, 1, con).executeUpdate();
        } catch (Exception ex) {
            error = ex;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
