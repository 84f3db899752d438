package ValvoTo;

/**
 * The rows of a statement run on a database: reads its cursor, and on close closes the cursor and
 * then releases the prepared statement.
 */
public class CursorRowSource implements RowSource {
    private final DataStatement handle;
    private final ResultCursor cursor;

    public CursorRowSource(DataStatement handle, ResultCursor cursor) {
        this.handle = handle;
        this.cursor = cursor;
    }

    public boolean next() throws Exception { return cursor.next(); }

    public ColumnInfo3[] getColumns() throws Exception { return cursor.getColumns(); }

    public int getColumnCount() { return cursor.getColumnCount(); }

    public Object getValue(int column) throws Exception { return cursor.getValue(column); }

    public Object getValue(int column, int sqlType) throws Exception { return cursor.getValue(column, sqlType); }

    public int getUpdateCount() throws Exception { return cursor.getUpdateCount(); }

    public void close() throws Exception {
        try {
            cursor.close();
        } finally {
            handle.release();
        }
    }
}
