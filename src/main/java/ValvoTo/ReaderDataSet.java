/*
 * Adapts a RowListReader to DataSet: rows, columns, values and the row count all come straight
 * from the reader.
 */
package ValvoTo;

/**
 * The rows of a RowListReader as a DataSet.
 */
public class ReaderDataSet implements DataSet {
    private final RowListReader reader;
    private boolean closed;

    public ReaderDataSet(RowListReader reader) {
        this.reader = reader;
    }

    public boolean next() throws Exception {
        // close() only sets this flag, and next() is the only method that checks it.
        if (closed) throw new SqlException("DataSet", "The result is closed.");
        return reader.read();
    }

    public void close() { closed = true; }

    @Override
    public ColumnInfo3[] getColumns() { return reader.getColumns(); }

    @Override
    public Object getValue(int column) throws Exception { return reader.getValue(column); }

    /**
     * Reads the raw value, then converts it to the requested java.sql.Types code with
     * ResultSetImpl.convert.
     */
    @Override
    public Object getValue(int column, int sqlType) throws Exception { return ResultSetImpl.convert(reader.getValue(column), sqlType); }

    @Override
    public int getRowCount() { return reader.getRowCount(); }
}
