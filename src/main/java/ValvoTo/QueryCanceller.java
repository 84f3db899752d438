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

    /** Runs on the timer thread, so a failure is kept for getError rather than thrown. */
    void cancel() {
        if (request != null) request.setCancelled();
        ConnectionOptions con = null;
        try {
            con = MysqlMetadataConnection.createConnection(properties, false);
            con.connect();
            new ConnectionContext("KILL QUERY " + connectionId, 1, con).executeUpdate();
        } catch (Exception ex) {
            error = ex;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
