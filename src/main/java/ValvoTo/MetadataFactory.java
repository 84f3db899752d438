/*
 * Passes every statement, batch, transaction and connection call straight to the wrapped metadata
 * connection, and routes each metadata lookup through one memo table shared by all lookups. The
 * CacheMetadata capability for a lookup is read again on every call. Switching it off therefore
 * stops both reading from and writing to the memo at once. Entries are keyed by lookup name plus
 * arguments, and close and selectDatabase empty the memo, so later lookups go back to the server.
 */
package ValvoTo;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * The MySQL provider's data context over its server connection: every call goes to the
 * MysqlMetadataConnection, and metadata lists are kept for the connection's life when the
 * provider's CacheMetadata* capability for them is on.
 */
public class MetadataFactory implements TransactionalConnection {
    private final ConnectionProperties4 properties;
    private final MysqlMetadataConnection target;
    /**
     * Stored lookup results by an id built in cached, such as "columns[shop, null, orders]"; a
     * Hashtable accepts no null keys or values.
     */
    private final Hashtable<String, Object> cache = new Hashtable<String, Object>();

    public MetadataFactory(ConnectionProperties4 properties, MysqlMetadataConnection target) {
        this.properties = properties;
        this.target = target;
    }

    public ConnectionProperties4 getProperties() { return properties; }

    /**
     * A lookup body that may throw, so target calls declaring Exception can be passed as lambdas
     * or method references.
     */
    private interface Lookup { Object run() throws Exception; }

    /**
     * Runs lookup directly when the capability key is false or unset. Otherwise it returns the
     * stored result for this call name and argument list, and runs lookup only on a miss. The same
     * object is then returned to every later caller until the memo is cleared.
     */
    private Object cached(ConfigKey key, String call, Lookup lookup, String... args) throws Exception {
        if (!MysqlProvider.capabilities.getBoolean(key, false)) return lookup.run();
        // Arrays.asList renders nulls as "null": getSchemas(null) gives "schemas[null]", and
        // getCatalogs, having no arguments, gives "catalogs[]".
        String id = call + Arrays.asList(args);
        Object value = cache.get(id);
        if (value == null) {
            value = lookup.run();
            // A null result is not stored, because Hashtable rejects it, so the next call asks the
            // target again.
            if (value != null) cache.put(id, value);
        }
        return value;
    }

    @Override
    public void open() throws Exception { target.open(); }

    @Override
    public void close() throws Exception {
        // Cleared before the target closes, so the memo is emptied even when target.close throws.
        cache.clear();
        target.close();
    }

    @Override
    public void testConnection() throws Exception { target.testConnection(); }

    @Override
    public void selectDatabase(String database) throws Exception {
        target.selectDatabase(database);
        // Cleared only after the switch returns; if selectDatabase on the target throws, the
        // stored entries remain.
        cache.clear();
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        // Catalogs share the CacheMetadataSchemas key with schemas; the call names keep their
        // entries apart.
        return (CatalogInfo[]) cached(ConfigKey.CacheMetadataSchemas, "catalogs", target::getCatalogs);
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        return (SchemaInfo[]) cached(ConfigKey.CacheMetadataSchemas, "schemas", () -> target.getSchemas(catalog), catalog);
    }

    @Override
    public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        // Types are joined into one argument: {TABLE, VIEW} becomes "TABLE,VIEW" and a null array
        // stays null, giving an id like "tables[shop, null, %, TABLE,VIEW]".
        return (Table[]) cached(ConfigKey.CacheMetadataTables, "tables", () -> target.getTables(catalog, schema, table, types),
                catalog, schema, table, types == null ? null : String.join(",", types));
    }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        return (ColumnInfo3[]) cached(ConfigKey.CacheMetadataTableColumns, "columns", () -> target.getColumns(catalog, schema, table),
                catalog, schema, table);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        // Primary keys, foreign keys and indexes all depend on CacheMetadataIndex; the call names
        // "keys", "foreign" and "indexes" keep them apart.
        return (PrimaryKeyInfo[]) cached(ConfigKey.CacheMetadataIndex, "keys", () -> target.getPrimaryKeys(catalog, schema, table),
                catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        // The direction is part of the id as text, so each direction for the same table is stored
        // separately.
        return (ForeignKeyInfo[]) cached(ConfigKey.CacheMetadataIndex, "foreign", () -> target.getForeignKeys(catalog, schema, table,
                direction), catalog, schema, table, String.valueOf(direction));
    }

    @Override
    public IndexInfo2[] getIndexInfo(String catalog, String schema, String table) throws Exception {
        return (IndexInfo2[]) cached(ConfigKey.CacheMetadataIndex, "indexes", () -> target.getIndexInfo(catalog, schema, table),
                catalog, schema, table);
    }

    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        return (ProcedureInfo[]) cached(ConfigKey.CacheMetadataProcedures, "procedures", () -> target.getProcedures(catalog, schema,
                procedure), catalog, schema, procedure);
    }

    @Override
    public ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        return (ProcedureColumnInfo[]) cached(ConfigKey.CacheMetadataProcedureParameters, "parameters",
                () -> target.getProcedureColumns(catalog, schema, procedure), catalog, schema, procedure);
    }

    @Override
    public DataStatement prepare(Command command) throws Exception { return target.prepare(command); }

    @Override
    public ExecutionResult execute(DataStatement statement) throws Exception { return target.execute(statement); }

    @Override
    public DataSet executeQuery(DataStatement statement, ItemList params, int options) throws Exception {
        return target.executeQuery(statement, params, options);
    }

    /**
     * Closes the statement object itself rather than passing the call to the target.
     */
    @Override
    public void closeStatement(DataStatement statement) throws Exception { statement.close(); }

    @Override
    public boolean isAutoCommit() throws Exception { return target.isAutoCommit(); }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception { target.setAutoCommit(autoCommit); }

    @Override
    public void begin() throws Exception { target.begin(); }

    @Override
    public void commit() throws Exception { target.commit(); }

    @Override
    public void rollback() throws Exception { target.rollback(); }

    @Override
    public int getIsolationLevel() throws Exception { return target.getIsolationLevel(); }

    @Override
    public void setIsolationLevel(int level) throws Exception { target.setIsolationLevel(level); }

    @Override
    public void addBatch(NameParser statement, ItemList params) throws Exception { target.addBatch(statement, params); }

    @Override
    public void clearBatch() throws Exception { target.clearBatch(); }

    @Override
    public int[] executeBatch() throws Exception { return target.executeBatch(); }

    @Override
    public int getUpdateCount(int index) { return target.getUpdateCount(index); }

    @Override
    public Exception getBatchError(int index) { return target.getBatchError(index); }

    @Override
    public int getBatchSize() { return target.getBatchSize(); }

    /**
     * Hands out the underlying connection, whose lookups bypass the memo.
     */
    @Override
    public DataContext getWrappedConnection() { return target; }
}
