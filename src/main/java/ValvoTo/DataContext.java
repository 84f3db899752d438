package ValvoTo;

/**
 * A data source that statements run on: it opens and closes, prepares and runs statements,
 * answers metadata calls (catalogs, schemas, tables, columns, keys, indexes, procedures; null
 * name parts match any catalog or schema) and ends transactions. Alternative names of one call
 * (getIndexes / getIndexInfo, getColumnMetadata / getProcedureColumns, prepare /
 * createStatement, getDelegate / getWrappedConnection) answer through each other, so an
 * implementation gives one of each.
 */
public interface DataContext {
    CatalogInfo[] getCatalogs() throws Exception;

    SchemaInfo[] getSchemas(String catalog) throws Exception;

    Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

    /** The tables and views of a schema. */
    default Table[] getTables(String catalog, String schema, String table) throws Exception {
        return getTables(catalog, schema, table, null);
    }

    ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception;

    PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

    /** direction 2 lists the keys that refer to the table, others the table's own foreign keys. */
    ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception;

    ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

    /** All procedures of a schema. */
    default ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception {
        return getProcedures(catalog, schema, null);
    }

    default IndexInfo2[] getIndexes(String catalog, String schema, String table) throws Exception {
        return getIndexInfo(catalog, schema, table);
    }

    default IndexInfo2[] getIndexInfo(String catalog, String schema, String table) throws Exception {
        return getIndexes(catalog, schema, table);
    }

    default ColumnMeta2[] getColumnMetadata(String catalog, String schema, String procedure) throws Exception {
        return getProcedureColumns(catalog, schema, procedure);
    }

    default ProcedureColumnInfo[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
        ColumnMeta2[] list = getColumnMetadata(catalog, schema, procedure);
        ProcedureColumnInfo[] out = new ProcedureColumnInfo[list == null ? 0 : list.length];
        for (int i = 0; i < out.length; i++) {
            ColumnMeta2 c = list[i];
            out[i] = c instanceof ProcedureColumnInfo ? (ProcedureColumnInfo) c : new ProcedureColumnInfo(c.getOrdinalPosition(),
                    c.getFullName(), c.getCatalogName(), c.getSchemaName(), c.getTableName(), c.getName(), c.getDirection(),
                    c.getDataType(), c.getLength(), c.getPrecision(), c.getScale(), c.isNullable(), c.isReadOnly(),
                    c.getTypeName(), c.getRemarks(), c.getValues());
        }
        return out;
    }

    void open() throws Exception;

    void close() throws Exception;

    default void connect() throws Exception { open(); }

    default boolean isAvailable() throws Exception { return true; }

    /** Whether the context keeps its connection between statements; contexts without one ignore it. */
    default void setKeepAlive(boolean keepAlive) throws Exception { }

    /** Stops the running statement; a context that runs nothing in the background has none to stop. */
    default void cancel() throws Exception { }

    default int getProgress() throws Exception { return 0; }

    default void setProgress(int percentage) throws Exception { }

    /** Gets the context ready before statements are prepared; most need nothing. */
    default void prepare() throws Exception { }

    default DataStatement prepare(Command command) throws Exception {
        return createStatement(command instanceof ExecutableStatement ? (ExecutableStatement) command
                : new ExecutableStatement(command.getQuery(), command.getKind()));
    }

    default DataStatement createStatement(ExecutableStatement statement) throws Exception { return prepare((Command) statement); }

    default DataStatement createHandle(ExecutableStatement statement) throws Exception { return createStatement(statement); }

    ExecutionResult execute(DataStatement statement) throws Exception;

    /** Runs a prepared statement with parameter values; options as the caller's run kind (e.g. max rows). */
    DataSet executeQuery(DataStatement statement, ItemList params, int options) throws Exception;

    default DataSet execute(DataStatement statement, ItemList params, int options) throws Exception {
        return executeQuery(statement, params, options);
    }

    default void closeStatement(DataStatement statement) throws Exception { statement.close(); }

    /** Contexts without transactions run each statement on its own. */
    default void setAutoCommit(boolean autoCommit) throws Exception { }

    default void beginTransaction() throws Exception {
        throw new SqlException("DataContext", "Transactions are not supported.");
    }

    void commit() throws Exception;

    void rollback() throws Exception;

    /** The context this one wraps, or null. */
    default DataContext getDelegate() throws Exception { return getWrappedConnection(); }

    default DataContext getWrappedConnection() throws Exception { return getDelegate(); }

    default void releaseResources() throws Exception { }

    default void testConnection() throws Exception {
        open();
        close();
    }

    default void selectDatabase(String database) throws Exception {
        throw new SqlException("DataContext", "Selecting a database is not supported.");
    }

    default void addBatch(NameParser statement) throws Exception { addBatch(statement, null); }

    default void addBatch(NameParser statement, ItemList params) throws Exception {
        throw new SqlException("DataContext", "Batches are not supported.");
    }

    default void clearBatch() throws Exception { }

    default int[] executeBatch() throws Exception { return new int[0]; }

    default int getUpdateCount(int index) { return 0; }

    default Exception getBatchError(int index) { return null; }

    default int getBatchSize() { return 0; }

    /** A named server cursor, or null when there is none. */
    default DataSet findCursor(String name) throws Exception { return null; }

    default DataSet getCursor(String name) throws Exception { return findCursor(name); }

    /** Runs a prepared query for at most maxRows rows (0 for all); fetchSize is a hint the default ignores. */
    default DataSet query(DataStatement statement, int maxRows, int fetchSize) throws Exception {
        return executeQuery(statement, null, maxRows);
    }
}
