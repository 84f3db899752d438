package ValvoTo;

/**
 * What a ColumnFilter works on: the query that produced the rows, and either the row values or the
 * columns. A filter that changes the columns sets columns; one that changes a row sets values.
 */
public class RowBatch {
    public NameParser source;
    public Object[] values;
    public ColumnInfo[] columns;

    public RowBatch(NameParser source, Object[] values) {
        this.source = source;
        this.values = values;
    }

    public RowBatch(NameParser source, ColumnInfo[] columns) {
        this.source = source;
        this.columns = columns;
    }
}
