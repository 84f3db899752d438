package ValvoTo;

import java.util.Hashtable;
import java.util.List;

/**
 * The rows of a table read by its select list through the connection's data context; the query
 * runs when the rows or columns are first asked for.
 */
class TableDataSet implements DataSet {
    private final Config config;
    private final SelectQuery select;
    /** Column metadata of a table-valued source, one overridden reference per source reference. */
    private final List<ColumnReference> columnReferences;
    private Hashtable<String, CacheEntry> columnCache;
    private DataContext context;
    private DataStatement statement;
    private DataSet rows;

    TableDataSet(Config config, SelectQuery select, List<ColumnReference> columnReferences) throws Exception {
        if (select == null) throw new SqlException("TableDataSet", "The table query is not a SELECT.");
        this.config = config;
        this.select = select;
        this.columnReferences = columnReferences;
    }

    /** The columns of the tables read, keyed by lower-case table name. */
    public void setColumnCache(Hashtable<String, CacheEntry> columnCache) { this.columnCache = columnCache; }

    public List<ColumnReference> getColumnReferences() { return columnReferences; }

    private DataSet open() throws Exception {
        if (rows == null) {
            context = config.getDataContext();
            if (context == null) throw new SqlException("TableDataSet", "The connection has no data context to read the table from.");
            statement = context.prepare(new Command(new NameParser(select), 1));
            rows = context.executeQuery(statement, null, config.rowLimit > 0 ? config.rowLimit : 0);
        }
        return rows;
    }

    @Override
    public boolean next() throws Exception { return open().next(); }

    @Override
    public ColumnInfo3[] getColumns() throws Exception { return open().getColumns(); }

    @Override
    public Object getValue(int column) throws Exception { return open().getValue(column); }

    @Override
    public int getRowCount() { return rows == null ? 0 : rows.getRowCount(); }

    @Override
    public void close() throws Exception {
        try {
            if (rows != null) rows.close();
        } finally {
            rows = null;
            if (statement != null) context.closeStatement(statement);
            statement = null;
        }
    }
}
