package ValvoTo;

/**
 * A CACHE command: the cache table (the parent) and the statement whose rows fill it. Written as
 * CACHE table statement.
 */
public class SqlQuery extends SqlNode {

    private SqlNode statement;

    public SqlQuery(DialectDef dialect) { super(dialect); }

    public SqlNode getStatement() { return statement; }

    public void setSelect(SqlNode statement) { this.statement = statement; }

    public PropertyPath getTable() { return parent; }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
        if (statement != null) statement.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlQuery q = new SqlQuery(database);
        q.copyFrom(this);
        q.statement = statement == null ? null : (SqlNode) statement.clone();
        return q;
    }

    // ---- transaction, rename and write options of the command ----

    /** Transaction commands: BEGIN, COMMIT and ROLLBACK of a named transaction. */
    public static final int BEGIN = 1, COMMIT = 2, ROLLBACK = 3;

    private int transactionCommand;
    private String transactionName;
    private String renameTableName;
    private boolean schemaOnly, dropExisting, truncate, fixedSchema;
    private NodeList<ParameterEntry> options;

    /** The transaction the command runs in (or that BEGIN, COMMIT or ROLLBACK names); null for none. */
    public String getTransactionName() { return transactionName; }

    public boolean isTransactionCommand() { return transactionCommand != 0; }

    public boolean isBeginTransaction() { return transactionCommand == BEGIN; }

    public boolean isCommit() { return transactionCommand == COMMIT; }

    public boolean isRollback() { return transactionCommand == ROLLBACK; }

    /** The name the cache table (getTable) is renamed from; null when the command is no rename. */
    public String getRenameTableName() { return renameTableName; }

    public boolean isRenameTable() { return renameTableName != null; }

    /** Only the table's schema is written, no rows. */
    public boolean isSchemaOnly() { return schemaOnly; }

    /** The cache table is dropped and created again before the rows are written. */
    public boolean isDropExisting() { return dropExisting; }

    /** The cache table is emptied before the rows are written. */
    public boolean isTruncate() { return truncate; }

    /** The cache table's schema is kept as it is: no columns are added, dropped or altered. */
    public boolean hasFixedSchema() { return fixedSchema; }

    /** The command's options (name = value), read over the connection's CacheOptions; null for none. */
    public NodeList<ParameterEntry> getOptions() { return options; }

    public void setOptions(NodeList<ParameterEntry> options) { this.options = options; }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        if (src instanceof SqlQuery) {
            SqlQuery q = (SqlQuery) src;
            transactionCommand = q.transactionCommand;
            transactionName = q.transactionName;
            renameTableName = q.renameTableName;
            schemaOnly = q.schemaOnly;
            dropExisting = q.dropExisting;
            truncate = q.truncate;
            fixedSchema = q.fixedSchema;
            options = q.options;
        }
    }
}
