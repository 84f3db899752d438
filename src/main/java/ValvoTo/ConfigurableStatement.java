package ValvoTo;

/**
 * A statement that reads catalog data through its connection's data context: initialize, then
 * applyCriteria on the batch, then queryConstraints gives the result.
 */
abstract class ConfigurableStatement extends BaseStatement {
    /** The configuration the catalog is read through; the same object as config once applyDefaults ran. */
    protected Config connection;
    protected String queryText;
    protected BatchQuery batchQuery;
    /** The WHERE condition of the bound statement, null when it has none. */
    protected AbstractRowProcessor criteria;
    protected DataStatement statementHandle;
    protected int fetchSize;
    protected int mode;

    protected abstract void initialize() throws Exception;

    protected abstract DataSet queryConstraints() throws Exception;

    public abstract void applyCriteria(BatchQuery query) throws Exception;

    protected abstract DataSet queryCatalog() throws Exception;

    /** Reads the text, batch and criteria of the bound query. */
    protected void applyDefaults() throws Exception {
        connection = config;
        queryText = query == null ? null : query.getText();
        batchQuery = query == null ? null : BatchQuery.of(query);
        SqlNode node = batchQuery == null ? null : batchQuery.getNode();
        criteria = node instanceof SelectStatement2 ? ((SelectStatement2) node).getWhereCondition() : null;
    }

    public void setMode(int mode) { this.mode = mode; }

    public void setFetchMode(int fetchSize) { this.fetchSize = fetchSize; }

    protected int getFetchSize() { return fetchSize; }

    protected String getSqlText() { return queryText; }

    /** The first table the bound query reads, null when it names none. */
    protected TableRef getTableRef() throws Exception {
        SqlNode node = batchQuery == null ? null : batchQuery.getNode();
        if (node == null) return null;
        NodeList<TableRef> tables = FunctionNames.collectTables(node);
        return tables.size() == 0 ? null : tables.get(0);
    }

    protected DataContext getDataContext() throws Exception {
        DataContext context = config == null ? null : config.getDataContext();
        if (context == null) {
            throw new SqlException("ConfigurableStatement", "The connection has no data context to read the catalog from.");
        }
        return context;
    }

    @Override
    protected DataSet executeStatement() throws Exception {
        initialize();
        applyCriteria(batchQuery);
        return queryConstraints();
    }

    @Override
    public void close() throws Exception {
        try {
            if (statementHandle != null) statementHandle.close();
        } finally {
            statementHandle = null;
            super.close();
        }
    }
}
