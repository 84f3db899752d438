package ValvoTo;

/**
 * A data set without rows that reports what a statement did: an update count, a count of rows it
 * handled, or just the columns it would have. build() gives it as a DataSet.
 */
public class EmptyDataSet implements DataSet {
    private final Object context;
    private final ColumnInfo3[] columns;
    private int updateCount = -1, rowCount, count;

    /** context: the connection or session the result belongs to; columns may be null. */
    public EmptyDataSet(Object context, ColumnInfo3[] columns) {
        this.context = context;
        this.columns = columns;
    }

    public Object getContext() { return context; }

    public EmptyDataSet withUpdateCount(int n) {
        updateCount = n;
        count = n;
        return this;
    }

    public EmptyDataSet setUpdateCount(int n) { return withUpdateCount(n); }

    /** The rows the statement handled (e.g. replicated), reported as its count. */
    public EmptyDataSet withRowCount(int n) {
        rowCount = n;
        count = n;
        return this;
    }

    public EmptyDataSet setCount(int n) {
        count = n;
        return this;
    }

    public DataSet build() { return this; }

    public boolean next() { return false; }

    public void close() { }

    public ColumnInfo3[] getColumns() { return columns == null ? new ColumnInfo3[0] : columns; }

    /** The update count, or else the count of rows the statement handled (CHECKCACHE, REPLICATE). */
    public int getUpdateCount() { return updateCount >= 0 ? updateCount : count; }

    public int getRowCount() { return rowCount; }

    public int getCount() { return count; }

    /** The rows given, with the columns given, as a data set (in memory). */
    public DuplicateRowBuffer fill(ColumnInfo3[] columns, java.util.List<? extends java.util.List> rows) {
        return new DuplicateRowBuffer(columns).addRows(rows);
    }

    public DuplicateRowBuffer withRows(ColumnInfo3[] columns, java.util.List<? extends java.util.List> rows) {
        return fill(columns, rows);
    }
}
