package ValvoTo;

/**
 * A connection to a destination or cache database that a statement opens when it needs it and
 * closes when it is done.
 */
public interface SqlConnection extends AutoCloseable, DataContext {
    void open() throws Exception;

    void close() throws Exception;

    /** Whether the connection was opened for one statement, and whether its database has a SYS_SQLINFO table. */
    Info getInfo();

    /** Prepares a command's query on the connection. */
    DataStatement prepareStatement(Command command) throws Exception;

    /** Runs a prepared query with parameter values (or none); maxRows 0 reads all rows. */
    DataSet executeQuery(DataStatement statement, ItemList parameters, int maxRows) throws Exception;

    // ---- as a DataContext (CHECKCACHE reads the cache's rows through it): statements only ----

    @Override
    default DataStatement prepare(Command command) throws Exception { return prepareStatement(command); }

    @Override
    default ExecutionResult execute(DataStatement statement) throws Exception {
        DataSet r = executeQuery(statement, null, 0);
        try {
            int n = r.getUpdateCount();
            return () -> n;
        } finally {
            r.close();
        }
    }

    /** Each statement commits on its own. */
    @Override
    default void commit() throws Exception { }

    @Override
    default void rollback() throws Exception { throw noMetadata("roll back"); }

    @Override
    default CatalogInfo[] getCatalogs() throws Exception { throw noMetadata("list catalogs"); }

    @Override
    default SchemaInfo[] getSchemas(String catalog) throws Exception { throw noMetadata("list schemas"); }

    @Override
    default Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception { throw noMetadata("list tables"); }

    @Override
    default ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception { throw noMetadata("list columns"); }

    @Override
    default PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception { throw noMetadata("list keys"); }

    @Override
    default ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception { throw noMetadata("list keys"); }

    @Override
    default ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception { throw noMetadata("list procedures"); }

    private static SqlException noMetadata(String what) {
        return new SqlException("SqlConnection", "The destination connection cannot " + what + ".");
    }

    /** What getInfo tells. */
    final class Info {
        public final boolean dedicated;
        public final boolean hasSqlInfo;

        public Info(boolean dedicated, boolean hasSqlInfo) {
            this.dedicated = dedicated;
            this.hasSqlInfo = hasSqlInfo;
        }
    }
}
