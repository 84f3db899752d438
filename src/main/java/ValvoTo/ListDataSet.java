package ValvoTo;

import java.util.List;

/**
 * The rows of a system table held in memory: each row is a ColumnReference whose values are read
 * by the names of the table's columns, in column order.
 */
public class ListDataSet implements DataSet {
    protected final ColumnInfo3[] columns;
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
}
