package ValvoTo;

import java.util.List;

/**
 * The rows of a system table held in memory: each row is a ColumnReference whose values are read
 * by the names of the table's columns, in column order.
 */
public class ListDataSet implements DataSet {
    protected ColumnInfo3[] columns;
    protected final List<?> rows;
    /** The connection the rows were read on; its name is the catalog of the rows. */
    protected final ConnectionInfo context;
    private int position = -1;

    public ListDataSet(ColumnInfo3[] columns, List<?> rows, ConnectionInfo context) {
        this.columns = columns;
        this.rows = rows;
        this.context = context;
    }

    public boolean next() {
        if (position < rows.size()) position++;
        return position < rows.size();
    }

    public void close() {
        position = rows.size();
    }

    @Override
    public ColumnInfo3[] getColumns() { return columns; }

    @Override
    public Object getValue(int column) throws Exception {
        if (position < 0 || position >= rows.size()) throw new SqlException("DataSet", "There is no current row.");
        if (column < 0 || column >= columns.length) throw new SqlException("DataSet", "Column index " + column + " is out of range.");
        return ((ColumnReference) rows.get(position)).getValue(columns[column].getColumnName());
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception { return ResultSetImpl.convert(getValue(column), sqlType); }

    @Override
    public int getRowCount() { return rows.size(); }

    private SqlNode node;

    /**
     * Rows of the columns that a select node lists; the columns' metadata comes with
     * setTableColumns. The connection is the one the rows were made for.
     */
    public ListDataSet(Config connection, SqlNode node, List<?> rows) {
        this(new ColumnInfo3[0], rows, null);
        this.node = node;
    }

    /** Resolves the node's columns in the tables' columns (keyed by lower-case table name). */
    public void setTableColumns(java.util.Hashtable<String, CacheEntry> tables) throws SqlException {
        NodeList<ColumnNode> cols = node == null ? null : node.getColumns();
        if (cols == null) return;
        ColumnInfo3[] resolved = new ColumnInfo3[cols.size()];
        for (int i = 0; i < resolved.length; i++) {
            ColumnNode c = cols.get(i);
            String table = c.getTableName() != null ? c.getTableName() : node.getParent() == null ? null : node.getParent().getName();
            CacheEntry entry = table == null ? null : tables.get(table.toLowerCase());
            resolved[i] = entry == null ? null : entry.getColumn(c.getName());
            if (resolved[i] == null) throw new SqlException("DataSet", "The column [" + c.getName() + "] does not exist.");
        }
        columns = resolved;
    }
}
