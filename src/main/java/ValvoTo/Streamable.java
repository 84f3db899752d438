package ValvoTo;

/**
 * A result read as a stream, row after row: moveNext moves to the next row and hasRow tells
 * whether the result holds rows at all (columns to read) rather than only an update count. A
 * DataSet or ResultCursor streams through its own next() and columns.
 */
interface Streamable {
    /** Moves to the next row; false after the last one. */
    default boolean moveNext() throws Exception {
        if (this instanceof DataSet) return ((DataSet) this).next();
        if (this instanceof ResultCursor) return ((ResultCursor) this).next();
        throw new SqlException("Streamable", getClass().getSimpleName() + " is read through its own cursor, not as a stream.");
    }

    /** Whether the result holds rows, not only an update count. */
    default boolean hasRow() {
        if (this instanceof ResultCursor) return ((ResultCursor) this).getColumnCount() > 0;
        return this instanceof DataSet && ((DataSet) this).getColumnCount() > 0;
    }
}
