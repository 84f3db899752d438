/*
 * Routes each data call either to an in-memory store or to the server context that the store
 * returns from getDelegate. prepare decides for each command: SQL that names a table ending in
 * #TEMP gets a store statement, and that statement is remembered in an identity set. execute,
 * executeQuery and closeStatement look a statement up in that set to send it back to the side that
 * made it, so a statement must be prepared here before it is run here. The store lists catalogs,
 * schemas, tables, keys, indexes and procedures, while columns, procedure parameters, transactions
 * and batches go to the server.
 */
package ValvoTo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The data context that the MySQL provider hands out. Statements on temporary tables (a name
 * ending in #TEMP) run on the in-memory store; every other statement, the metadata calls and the
 * transactions run on the server context that the store wraps.
 */
public class ConnectionDataContext implements TransactionalConnection {
    /**
     * Case-insensitive, and TEMP must be followed by a non-word character or the end, so
     * "Orders#temp" and "Orders#TEMP x" match but "Orders#TEMPX" does not.
     */
    private static final Pattern TEMP_TABLE = Pattern.compile("(?i)#TEMP\\b");
    private final ConnectionProperties4 properties;
    private final DataStoreProxy store;
    /**
     * Identity, not equals, decides membership, so two distinct statements that compare equal
     * still route separately; entries leave only through closeStatement.
     */
    private final Set<DataStatement> storeStatements = Collections.newSetFromMap(new IdentityHashMap<DataStatement, Boolean>());

    public ConnectionDataContext(ConnectionProperties4 properties, DataStoreProxy store) {
        this.properties = properties;
        this.store = store;
    }

    public ConnectionProperties4 getProperties() { return properties; }

    /** The server context; transactions need one that has them. */
    private TransactionalConnection server() throws Exception {
        DataContext delegate = store.getDelegate();
        // A null delegate fails instanceof too, so a store with no server raises this same
        // SqlException; every server-side call below comes through here and fails this way.
        if (!(delegate instanceof TransactionalConnection)) {
            throw new SqlException("DataContext", "The connection has no server.");
        }
        return (TransactionalConnection) delegate;
    }

    private static boolean isTemporary(Command command) {
        NameParser query = command.getQuery();
        // The whole SQL text is searched, so a #TEMP name anywhere in it sends the statement to
        // the store; a command with no query or no SQL goes to the server.
        return query != null && query.getSql() != null && TEMP_TABLE.matcher(query.getSql()).find();
    }

    @Override
    public void open() throws Exception { store.open(); }

    @Override
    public void close() throws Exception { store.close(); }

    @Override
    public void cancel() throws Exception { store.cancel(); }

    @Override
    public void testConnection() throws Exception { server().testConnection(); }

    @Override
    public void selectDatabase(String database) throws Exception { server().selectDatabase(database); }

    @Override
    public DataStatement prepare(Command command) throws Exception {
        if (!isTemporary(command)) return server().prepare(command);
        // A command that is already an ExecutableStatement is passed on as is; any other command
        // is rebuilt from its query and kind.
        DataStatement statement = store.createStatement(command instanceof ExecutableStatement ? (ExecutableStatement) command
                : new ExecutableStatement(command.getQuery(), command.getKind()));
        // Added only after the store has created the statement, so a failed createStatement leaves
        // no entry behind.
        storeStatements.add(statement);
        return statement;
    }

    @Override
    public ExecutionResult execute(DataStatement statement) throws Exception {
        // Any statement not found in the set, including one prepared elsewhere, is run by the
        // server.
        return storeStatements.contains(statement) ? store.execute(statement) : server().execute(statement);
    }

    @Override
    public DataSet executeQuery(DataStatement statement, ItemList params, int options) throws Exception {
        return storeStatements.contains(statement) ? store.executeQuery(statement, params, options)
                : server().executeQuery(statement, params, options);
    }

    @Override
    public void closeStatement(DataStatement statement) throws Exception {
        // remove both tests membership and drops the entry, so the store closes its own statements
        // and the server closes the rest.
        if (storeStatements.remove(statement)) store.closeStatement(statement);
        else server().closeStatement(statement);
    }

    /**
     * The listing calls from here to getProcedures ask the store, while getColumns and
     * getProcedureColumns ask the server directly.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception { return store.getCatalogs(); }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception { return store.getSchemas(catalog); }

    @Override
    public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        return store.getTables(catalog, schema, table, types);
    }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        // Asks the server rather than the store, unlike the table, key and index listings around
        // it.
        return server().getColumns(catalog, schema, table);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return store.getPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        return store.getForeignKeys(catalog, schema, table, direction);
    }

    @Override
    public IndexInfo2[] getIndexes(String catalog, String schema, String table) throws Exception {
        return store.getIndexes(catalog, schema, table);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return store.getProcedures(catalog, schema, procedure);
    }

    @Override
    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        return server().getProcedureColumns(catalog, schema, procedure);
    }

    /**
     * Autocommit, transaction and isolation calls all pass straight to the server context, which
     * raises when there is none.
     */
    @Override
    public boolean isAutoCommit() throws Exception { return server().isAutoCommit(); }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception { server().setAutoCommit(autoCommit); }

    @Override
    public void begin() throws Exception { server().begin(); }

    @Override
    public void commit() throws Exception { server().commit(); }

    @Override
    public void rollback() throws Exception { server().rollback(); }

    @Override
    public int getIsolationLevel() throws Exception { return server().getIsolationLevel(); }

    @Override
    public void setIsolationLevel(int level) throws Exception { server().setIsolationLevel(level); }

    /**
     * Batches live in the server context, so addBatch, executeBatch and the per-index readers
     * below all work on the same server state.
     */
    @Override
    public void addBatch(NameParser statement, ItemList params) throws Exception { server().addBatch(statement, params); }

    @Override
    public void clearBatch() throws Exception { server().clearBatch(); }

    @Override
    public int[] executeBatch() throws Exception { return server().executeBatch(); }

    @Override
    public int getUpdateCount(int index) {
        // This method declares no exception, so any failure, including having no server, reads as
        // 0.
        try {
            return server().getUpdateCount(index);
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public Exception getBatchError(int index) {
        try {
            // Here a failure is returned as the batch error itself; with no server, every index
            // yields the "no server" SqlException.
            return server().getBatchError(index);
        } catch (Exception ex) {
            return ex;
        }
    }

    @Override
    public int getBatchSize() {
        // 0 on any failure, which reads as an empty batch.
        try {
            return server().getBatchSize();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the store, not the server; the server is reached through the store's delegate.
     */
    @Override
    public DataContext getWrappedConnection() { return store; }
}
