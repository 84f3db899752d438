/*
 * Holds a result in memory as a column array and a list of rows, each row a list of values, read
 * forward by a position. The position starts at -1, before the first row. next moves it on until
 * it equals the row count, and close jumps there, after which getValue fails. The update count
 * stays -1 unless setAffectedRows is called.
 */
package ValvoTo;

import java.util.List;

/**
 * A result built in memory: its columns and rows (each a list of values in column order).
 */
class ResultDataSet implements DataSet {
    private final ColumnInfo3[] columns;
    private final List<?> rows;
    private int position = -1;
    private int affectedRows = -1;

    public ResultDataSet(Config config, ColumnInfo3[] columns, List<?> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public void setAffectedRows(int affectedRows) { this.affectedRows = affectedRows; }

    /** Moves before the first row. */
    public void reset() { position = -1; }

    @Override
    public boolean next() {
        // The position stops at rows.size(), so calls past the end keep returning false. With 2
        // rows, it goes -1, 0, 1, 2 and then stays at 2.
        if (position < rows.size()) position++;
        return position < rows.size();
    }

    @Override
    public void close() { position = rows.size(); }

    @Override
    public ColumnInfo3[] getColumns() { return columns; }

    @Override
    public Object getValue(int column) throws Exception {
        if (position < 0 || position >= rows.size()) throw new SqlException("DataSet", "There is no current row.");
        // Each element of rows must be a List of values in column order, or this cast throws.
        List<?> row = (List<?>) rows.get(position);
        if (column < 0 || column >= row.size()) throw new SqlException("DataSet", "Column index " + column + " is out of range.");
        return row.get(column);
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception { return ResultSetImpl.convert(getValue(column), sqlType); }

    @Override
    public int getRowCount() { return rows.size(); }

    @Override
    public int getUpdateCount() { return affectedRows; }
}
