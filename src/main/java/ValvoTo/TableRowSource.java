package ValvoTo;

import java.util.List;

/**
 * Reads the rows of a table the in-memory store keeps, in the order they were added, each value by
 * its column's name. A value stored as SQL NULL (DbConstants.NULL_MARKER) reads as null.
 */
public class TableRowSource implements RowSource {
    private final List<ColumnReference> rows;
    private final ColumnInfo3[] columns;
    private int index = -1;

    public TableRowSource(TableResult table) {
        this(table, table.getColumns());
    }

    /** Reads the table's rows under the given columns. */
    protected TableRowSource(TableResult table, ColumnInfo3[] columns) {
        this.rows = new java.util.ArrayList<ColumnReference>(table.getRows());
        this.columns = columns;
    }

    public boolean next() {
        if (index < rows.size()) index++;
        return index < rows.size();
    }

    public void close() {
        index = rows.size();
    }

    public ColumnInfo3[] getColumns() { return columns; }

    public int getColumnCount() { return columns.length; }

    public Object getValue(int column) throws Exception {
        if (index < 0 || index >= rows.size()) throw new SqlException("BulkRows", "There is no current row.");
        if (column < 0 || column >= columns.length) throw new SqlException("BulkRows", "The column index " + column + " is out of range.");
        Object v = rows.get(index).getValue(columns[column].getColumnName());
        return DbConstants.NULL_MARKER.equals(v) ? null : v;
    }

    public int getRowCount() { return Math.min(index + 1, rows.size()); }
}
