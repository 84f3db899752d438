package ValvoTo;

/**
 * Rows that a data context returns, read one after the other, with their columns; or the count
 * of rows that a statement changed. Columns are numbered from 0.
 */
public interface DataSet {
    boolean next() throws Exception;

    void close() throws Exception;

    /** The columns of the rows; none for an update count. */
    default ColumnInfo3[] getColumns() throws Exception { return new ColumnInfo3[0]; }

    default int getColumnCount() {
        try {
            return getColumns().length;
        } catch (Exception ex) {
            return 0;
        }
    }

    /** The value of a column of the current row. */
    default Object getValue(int column) throws Exception {
        throw new SqlException("DataSet", "There is no current row.");
    }

    /** The value of a column of the current row as a java.sql.Types type. */
    default Object getValue(int column, int sqlType) throws Exception { return getValue(column); }

    /** The value cut to maxLength characters or bytes (0 for no limit). */
    default Object getTruncatedValue(int maxLength, int column) throws Exception {
        Object v = getValue(column);
        if (maxLength <= 0) return v;
        if (v instanceof String && ((String) v).length() > maxLength) return ((String) v).substring(0, maxLength);
        if (v instanceof byte[] && ((byte[]) v).length > maxLength) return java.util.Arrays.copyOf((byte[]) v, maxLength);
        return v;
    }

    /** Whether rows can be read: the data set has columns, not only an update count. */
    default boolean hasNext() throws Exception { return getColumnCount() > 0; }

    /** Moves back a row; a data set read forward only cannot. */
    default boolean previous() throws Exception {
        throw new SqlException("DataSet", "The data set is read forward only.");
    }

    /** Moves to a row (from 0); a data set read forward only cannot. */
    default boolean absolute(int row) throws Exception {
        throw new SqlException("DataSet", "The data set is read forward only.");
    }

    /** The rows read so far. */
    default int getRowCount() { return 0; }

    /** Rows changed by the statement; -1 when it returned rows. */
    default int getUpdateCount() throws Exception { return -1; }

    default int getAffectedRows() throws Exception { return getUpdateCount(); }

    /** The rows the statement handled: the update count, or the rows of a result. */
    default int getCount() throws Exception {
        int n = getUpdateCount();
        return n >= 0 ? n : getRowCount();
    }

    /** Skips rowCount rows; false when the rows ended first. */
    default boolean advance(int rowCount) throws Exception {
        for (int i = 0; i < rowCount; i++) {
            if (!next()) return false;
        }
        return true;
    }

    /** Moves to the statement's next result; false when there is none. */
    default boolean nextResult() throws Exception { return false; }

    /** Whether the rows are read by column name as well (a ColumnAccessor). */
    default boolean isColumnAccessor() { return this instanceof ColumnAccessor; }

    /** Told of each row read and of the end of the rows. */
    default void setObserver(Observer observer) {
        throw new UnsupportedOperationException("This data set tells no observer of its rows.");
    }

    default void addObserver(Observer observer) { setObserver(observer); }

    default void setListener(ResultListener listener) { setObserver(listener); }

    /**
     * Moves before the first row (BEGIN), stays (CURRENT) or passes the last row (END). A data set
     * read forward only goes back to BEGIN only while none of its rows has been read.
     */
    default void seek(SeekOrigin origin) throws Exception {
        if (origin == SeekOrigin.END) {
            while (next()) { }
        } else if (origin == SeekOrigin.BEGIN && getRowCount() > 0) {
            throw new SqlException("DataSet", "The data set is read forward only.");
        }
    }
}
