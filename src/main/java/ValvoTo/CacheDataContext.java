/*
 * Builds a cache destination from the configuration and forwards metadata, statement and
 * bulk-write calls to one ReplicatedAccess, its only state. create picks the dialect from keywords
 * in the provider and connection text and fills a case-insensitive property map that the dialect
 * reads through an anonymous ConnectionProperties4. open connects the access; the bulk execute
 * connects by itself before writing.
 */
package ValvoTo;

import java.util.Map;
import java.util.TreeMap;

/**
 * The CACHE destination as a data context that also bulk-writes data sets: a destination dialect
 * (ReplicatedAccess) chosen by CacheProvider (or CacheDriver) and reached through CacheConnection,
 * else the embedded Derby database in CacheLocation. Statements run on its JDBC connection; rows
 * are written by its bulk writer.
 */
class CacheDataContext implements DataContext, BulkTransfer {

    private final ReplicatedAccess access;

    CacheDataContext(ReplicatedAccess access) {
        this.access = access;
    }

    /** The destination the configuration's Cache* properties name; not connected yet. */
    static CacheDataContext create(Config config) throws Exception {
        // Case-insensitive, so a dialect finds Database or url whatever case it asks in.
        final Map<String, String> props = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String connection = config.getProperty("CacheConnection");
        // CacheProvider wins over CacheDriver; an empty or missing CacheProvider falls back to
        // CacheDriver.
        String provider = OsUtils.isNullOrEmpty(config.getProperty("CacheProvider")) ? config.getProperty("CacheDriver") : config.getProperty("CacheProvider");
        String kind = ((provider == null ? "" : provider) + " " + (connection == null ? "" : connection)).toLowerCase();
        if (OsUtils.isNullOrEmpty(connection)) {
            // the embedded database, created on first use
            DestinationConnection.connect(config, DestinationConnection.EMBEDDED_DATABASE).close();
            String location = config.getProperty("CacheLocation");
            // Without CacheLocation the embedded database file lives in the JVM's temp directory.
            if (OsUtils.isNullOrEmpty(location)) location = System.getProperty("java.io.tmpdir");
            props.put("Database", new java.io.File(location, DestinationConnection.EMBEDDED_DATABASE).getPath());
            // kind is overwritten, so the embedded case always selects DerbyDialect whatever
            // provider is set.
            kind = "derby";
        } else if (connection.regionMatches(true, 0, "jdbc:derby:", 0, 11)) {
            // 11 is the length of the jdbc:derby: prefix, which the test above matches ignoring
            // case.
            String path = connection.substring(11);
            // Derby attributes after the first semicolon are dropped:
            // jdbc:derby:/data/c;create=true gives Database /data/c.
            props.put("Database", path.indexOf(';') < 0 ? path : path.substring(0, path.indexOf(';')));
        } else if (connection.regionMatches(true, 0, "jdbc:", 0, 5)) {
            // Any other JDBC URL is passed whole for the dialect to open.
            props.put("url", connection);
        } else {
            // Text that is not a JDBC URL is read as a property list.
            props.putAll(ReplicationLogger.parseProperties(connection));
        }
        final TraceSink logger = config.getLogger();
        // Exposes the map and the configuration's logger to the dialect; getColumns returns null
        // here.
        ConnectionProperties4 p = new ConnectionProperties4() {
            public String getProperty(String name) { return props.get(name); }

            public String[] getPropertyNames() { return props.keySet().toArray(new String[0]); }

            public ColumnInfo3[] getColumns(String catalog, String schema, String table) { return null; }

            public TraceSink getLogger() { return logger; }
        };
        ReplicatedAccess access;
        // Tested in this order, so the first keyword found wins: a text holding both derby and
        // postgres gets DerbyDialect. No match throws SqlException naming the provider, or the
        // connection when no provider is set.
        if (kind.contains("derby")) access = new DerbyDialect(p);
        else if (kind.contains("postgres")) access = new PostgreSqlDataAccess(p);
        else if (kind.contains("oracle")) access = new OracleDialect(p);
        else if (kind.contains("mariadb") || kind.contains("mysql")) access = new MariaDbAdapter(p);
        else if (kind.contains("db2")) access = new Db2Dialect(p);
        else if (kind.contains("sqlserver")) access = new SqlServerAccess(p);
        else if (VerticaDialect.isDriverClass(provider) || kind.contains("vertica")) access = new VerticaDialect(p);
        else if (DatabricksDialect.splitList(kind)) access = new DatabricksDialect(p);
        else throw new SqlException("CacheDataContext", "Unknown cache provider [" + (provider == null ? connection : provider) + "].");
        // The dialect gets the configuration's context before it is wrapped; create itself does
        // not connect.
        access.setContext(config.getContext());
        return new CacheDataContext(access);
    }

    public ReplicatedAccess getAccess() { return access; }

    public void open() throws Exception { access.connect(); }

    public void close() throws Exception { access.close(); }

    public CatalogInfo[] getCatalogs() throws Exception { return access.getCatalogs(); }

    public SchemaInfo[] getSchemas(String catalog) throws Exception { return access.getSchemas(catalog); }

    public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        return access.getTables2(catalog, schema, table, types);
    }

    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        return access.getColumns(catalog, schema, table);
    }

    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return access.getPrimaryKeys(catalog, schema, table);
    }

    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        return access.getForeignKeys(catalog, schema, table, direction);
    }

    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return access.getProcedures(catalog, schema, procedure);
    }

    @Override
    public DataStatement prepare(Command command) throws Exception { return access.prepare(command); }

    /** Runs a statement without values and gives the rows it changed. */
    public ExecutionResult execute(DataStatement statement) throws Exception {
        // No parameters are bound; the cursor is closed before returning, so the update count is
        // captured in a final local for the result.
        PreparedHandle.Cursor cursor = access.execute(statement, null, 0);
        final int count = cursor.getUpdateCount();
        cursor.close();
        return () -> count;
    }

    /** Runs a statement with the values bound in order; maxRows 0 or less reads all rows. */
    public DataSet executeQuery(DataStatement statement, ItemList params, int maxRows) throws Exception {
        // Only a PreparedHandle carries a row limit; zero or negative maxRows become 0, which JDBC
        // reads as no limit.
        if (statement instanceof PreparedHandle) ((PreparedHandle) statement).getStatement().setMaxRows(maxRows > 0 ? maxRows : 0);
        // Unlike execute above, the cursor is returned open as the DataSet.
        return access.execute(statement, params, 0);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        // Makes sure the access has a connection before its JDBC connection field is used.
        access.checkConnection();
        access.connection.setAutoCommit(autoCommit);
    }

    public void commit() throws Exception { access.commit(); }

    public void rollback() throws Exception { access.rollback(); }

    /** Writes the rows of input into table through the destination's bulk writer. */
    public ChangeInfo execute(DataSet input, TableRef table, AlterOptions options) throws Exception {
        // Connects first, so a bulk write needs no prior open.
        access.connect();
        return access.execute(input, table, options);
    }
}
