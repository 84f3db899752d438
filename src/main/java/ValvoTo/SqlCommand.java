package ValvoTo;

import java.util.Hashtable;

/**
 * A data-changing statement (INSERT, UPDATE, DELETE) that the engine runs on the source through the
 * connection's data context: run() validates it, prepare() gathers what the optimization needs and
 * execute() runs it. Values always travel as parameters of the statements sent.
 */
abstract class SqlCommand {

    /** The connection whose data context runs the statements. */
    protected Config connection;
    /** The statement; an UPDATE is held as a SelectNode. */
    protected NameParser statement;
    /** The statement's parameters, never null. */
    protected ItemList parameters = new ItemList();
    /** The table the statement changes. */
    protected PropertyPath targetTable;
    /** The columns of the statement's tables, keyed by lower-case table name; loaded on demand. */
    protected Hashtable<String, CacheEntry> tableColumns;
    /** 0 runs the statement as is; subclasses define the other levels. */
    protected int optimization;
    /** The literal style (TypeHelper) of the connection, 0 until resolved. */
    protected int literalType;
    /** Whether validate checks that the provider allows the operation. */
    protected boolean checkOperation = true;
    /** The kind of the commands built for the statement. */
    protected int context = 1;
    /** Whether prepare writes the statement's text again from its (changed) node. */
    protected boolean rewriteEnabled = true;

    private SourceData sourceData;

    /** Sets the connection, the statement and its parameters; returns this command. */
    SqlCommand setCommand(Config connection, NameParser statement, ItemList parameters) {
        this.connection = connection;
        SqlNode node = statement == null ? null : statement.getSqlNode();
        if (node instanceof UpdateStatement && !(node instanceof SelectNode)) {
            SelectNode s = new SelectNode(node.getDatabase());
            s.copyFrom(node);
            statement = new NameParser(statement.getSql(), s, StatementType.UPDATE);
        }
        this.statement = statement;
        this.parameters = parameters == null ? new ItemList() : parameters;
        this.sourceData = null;
        this.targetTable = null;
        this.tableColumns = null;
        this.optimization = 0;
        return this;
    }

    /** Validates, prepares and runs the statement: its result, an update count for a change. */
    DataSet run() throws Exception {
        validate();
        prepare();
        return execute();
    }

    protected abstract DataSet execute() throws Exception;

    /** Checks that there is a parsed INSERT, UPDATE or DELETE to run. */
    protected void validate() throws Exception {
        if (connection == null || statement == null) {
            throw new SqlException("SqlCommand", "The command has no connection or statement.");
        }
        StatementType type = statement.getStatementType();
        if (statement.getRootNode() == null || (type != StatementType.INSERT && type != StatementType.UPDATE && type != StatementType.DELETE)) {
            throw ErrorFactory.create("SqlCommand", "The statement is no INSERT, UPDATE or DELETE: {0}", new Object[]{statement.getSql()});
        }
    }

    /** Finds the target table. */
    protected void prepare() throws Exception {
        initialize();
    }

    /** Sets the target table from the statement when it is not set yet. */
    protected void initialize() throws Exception {
        if (targetTable == null) targetTable = getTargetTable();
    }

    /** The table the statement changes: the first table of its FROM or UPDATE list. */
    protected PropertyPath getTargetTable() {
        SqlNode root = statement == null ? null : statement.getRootNode();
        if (root == null) return null;
        PropertyPath p = root.getParent();
        while (p != null && p.getName() == null && p.hasParent()) p = p.getParent();
        return p;
    }

    /** Whether the statement changes one plain table whose columns are known. */
    public boolean isCacheable() throws Exception {
        PropertyPath t = getTargetTable();
        return t != null && t.getName() != null && !t.hasQuery() && tableColumns != null
                && tableColumns.containsKey(DriverUtils.normalize(t.getName()));
    }

    /** Labels the statement's node with its target table, the key of its columns in tableColumns. */
    public void normalizeStatement(NameParser parsed) throws Exception {
        SqlNode root = parsed == null ? null : parsed.getRootNode();
        PropertyPath t = getTargetTable();
        if (root != null && t != null && t.getName() != null && OsUtils.isNullOrEmpty(root.getLabel())) {
            root.setLabel(t.getName());
        }
    }

    /** Writes the statement's text again from its node, so the text sent is the changed statement. */
    protected void rewrite() throws Exception {
        if (statement.getRootNode() != null) {
            statement = new NameParser(null, statement.getRootNode(), statement.getStatementType());
        }
    }

    /** Narrows the WHERE clause to its comparisons of the target table's key columns. */
    protected void applyKeyFilter(NameParser parsed) throws Exception {
        SqlNode root = parsed.getRootNode();
        root.setFilter(new KeyFilterFinder(tableColumns, getTargetTable(), true).keyFilter(root.getFilter()));
        if (parsed == statement) statement = new NameParser(null, root, parsed.getStatementType());
    }

    protected boolean hasBatchSelect() { return false; }

    protected PropertyPath getBatchTable() { return null; }

    protected boolean isBatchSupported() { return false; }

    /** The statement that updates the table from its temporary table (TempTableWriter). */
    protected abstract String buildBulkUpdateSql(NodeList<ColumnNode> columns, ColumnInfo3[] keyColumns) throws Exception;

    /** The optimization level for the statement; 0 runs it as is. */
    protected int getOptimization(SourceData data, SqlNode statementNode) throws Exception {
        return 0;
    }

    protected int getLiteralType() {
        if (literalType == 0) literalType = TypeHelper.resolveType(connection, TypeHelper.MYSQL);
        return literalType;
    }

    NameParser getStatement() { return statement; }

    /** The target table and its columns, read from the metadata once. */
    protected SourceData getSourceData() throws Exception {
        if (sourceData == null) {
            PropertyPath t = targetTable != null ? targetTable : getTargetTable();
            if (t == null || t.getName() == null) {
                throw new SqlException("SqlCommand", "The statement names no table to change.");
            }
            sourceData = new SourceData(t, connection.getColumns(t.getCatalog(), t.getSchema(), t.getName()));
        }
        return sourceData;
    }

    /** The columns of the table, keys among them. */
    protected ColumnInfo3[] getKeyColumns(SourceData data) throws Exception {
        return data.getColumns();
    }

    /**
     * Checks a SET column against the target table's columns: it must exist and not be read-only.
     * A column qualified with another table of a multi-table UPDATE is left to the server.
     */
    protected static void applyCachedValue(Config config, ColumnNode column, CacheEntry table) throws Exception {
        String qualifier = column.getTable() == null ? null : column.getTable().getName();
        if (qualifier != null && table.getColumnCount() > 0 && !qualifier.equalsIgnoreCase(table.getTableName(0))) return;
        ColumnInfo3 info = table.getColumn(column.getName());
        if (info == null) {
            throw ErrorFactory.create("Update", "The column [{0}] does not exist.", new Object[]{column.getName()});
        }
        if (info.isReadOnly()) {
            throw ErrorFactory.create("Update", "The column [{0}] is read-only.", new Object[]{column.getName()});
        }
    }

    /** Runs the statement as written. */
    protected DataSet executeDefault() throws Exception {
        return executeUpdate(statement, parameters);
    }

    /**
     * Runs a statement and returns its rows (or, for a change, its update count). The rows are read
     * into memory, so that the connection can run the updates while they are read.
     */
    protected DataSet executeQuery(NameParser query, ItemList params) throws Exception {
        DataSet result = run(connection, query, params);
        ColumnInfo3[] columns = result.getColumns();
        if (columns == null || columns.length == 0) return result;
        try {
            DuplicateRowBuffer rows = new DuplicateRowBuffer(columns);
            while (result.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) row[i] = result.getValue(i);
                rows.addRow(row);
            }
            return rows;
        } finally {
            result.close();
        }
    }

    /** Runs a change and returns its update count (and, for an INSERT, the id of its new row). */
    protected DataSet executeUpdate(NameParser query, ItemList params) throws Exception {
        DataSet result = run(connection, query, params);
        if (result instanceof UpdateResult) return result;
        try {
            return new EmptyDataSet(connection, null).setUpdateCount(Math.max(0, result.getAffectedRows())).build();
        } finally {
            result.close();
        }
    }

    /** Sends a parsed statement with its parameters through the connection's data context. */
    static DataSet run(Config connection, NameParser query, ItemList params) throws Exception {
        DataContext dc = dataContext(connection);
        connection.log("Executing: " + query.getSql(), 3);
        DataStatement ds = dc.prepare(new ExecutableStatement(query, 1));
        DataSet result = dc.executeQuery(ds, params, 0);
        // A change's count is read already, so its statement is closed now; rows keep theirs until read.
        if (result instanceof UpdateResult) dc.closeStatement(ds);
        return result;
    }

    /** Sends a statement text as it is (DDL) through the connection's data context. */
    static void executeText(Config connection, String sql) throws Exception {
        DataContext dc = dataContext(connection);
        connection.log("Executing: " + sql, 3);
        DataStatement ds = dc.prepare(new ExecutableStatement(new NameParser(sql, null, StatementType.UNPARSED), 1));
        try {
            dc.execute(ds);
        } finally {
            ds.release();
        }
    }

    private static DataContext dataContext(Config connection) throws Exception {
        DataContext dc = connection.getDataContext();
        if (dc == null) throw new SqlException("SqlCommand", "The connection has no data context to run the statement.");
        return dc;
    }
}
