package ValvoTo;

/**
 * Fills a system table (for example ROUTINES) from the schemas of a connection. Failures on one
 * object go to the logger, when there is one, and loading goes on.
 */
abstract class SystemTableLoader {
    protected final ConnectionInfo context;
    protected final ColumnDefinition[] columns;
    protected ClientListener logger;
    protected String source = getClass().getSimpleName();

    protected SystemTableLoader(ConnectionInfo connectionInfo, ColumnDefinition[] columnDefinitions) throws Exception {
        if (connectionInfo == null) throw new SqlException("SystemTable", "A connection is required.");
        this.context = connectionInfo;
        this.columns = columnDefinitions;
    }

    public void setLogger(ClientListener logger) { this.logger = logger; }

    public ConnectionInfo getCatalog() { return context; }

    /** The rows of the table. */
    public abstract DataSet load() throws Exception;
}
