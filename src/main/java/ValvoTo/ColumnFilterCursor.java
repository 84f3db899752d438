/*
 * Wraps a DataSet so a ColumnFilter can reshape its columns and values. getColumns turns the
 * source columns into ColumnInfo, passes them once to filter.filter in a RowBatch and caches what
 * comes back. For each row, getValue reads every source value, filters them once as a batch and
 * keeps the result until next moves on.
 */
package ValvoTo;

/**
 * Rows passed through a ColumnFilter: the filter sees the columns once and each row before it is
 * read, and may change the columns' names and types and the row's values.
 */
class ColumnFilterCursor extends DataSetReader {
    private final ColumnFilter filter;
    private final NameParser source;
    private ColumnInfo3[] columns;
    private Object[] row;

    public ColumnFilterCursor(ColumnFilter filter, NameParser source, DataSet rows) {
        super(rows);
        this.filter = filter;
        this.source = source;
    }

    @Override
    public ColumnInfo3[] getColumns() throws Exception {
        if (columns == null) {
            ColumnInfo3[] src = super.getColumns();
            ColumnInfo[] cols = new ColumnInfo[src.length];
            for (int i = 0; i < src.length; i++) {
                ColumnInfo3 c = src[i];
                cols[i] = c instanceof ColumnInfo ? (ColumnInfo) c
                        : ColumnInfo.create(i, c.getTableName(), c.getTableAlias(), c.getColumnName(), c.getLabel(), c);
            }
            RowBatch batch = new RowBatch(source, cols);
            filter.filter(batch);
            // A filter that leaves batch.columns null keeps the source columns.
            columns = batch.columns != null ? batch.columns : cols;
        }
        return columns;
    }

    @Override
    public boolean next() throws Exception {
        // Clearing the cached row makes the first getValue after a move read and filter the new
        // row.
        row = null;
        return super.next();
    }

    @Override
    public Object getValue(int column) throws Exception {
        if (row == null) {
            // Sized from the source columns, not the filtered ones, since super.getValue reads the
            // source row.
            Object[] values = new Object[super.getColumns().length];
            for (int i = 0; i < values.length; i++) values[i] = super.getValue(i);
            RowBatch batch = new RowBatch(source, values);
            filter.filter(batch);
            row = batch.values != null ? batch.values : values;
        }
        // Checked against the filtered row, which may have a different length than the source.
        if (column < 0 || column >= row.length) {
            throw new SqlException("ColumnFilterCursor", "The column index " + column + " is out of range.");
        }
        return row[column];
    }
}
