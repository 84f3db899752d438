package ValvoTo;

/**
 * The table an UPDATE or DELETE changes, with the columns the metadata gives it.
 */
final class SourceData {

    private final PropertyPath table;
    private final ColumnInfo3[] columns;

    SourceData(PropertyPath table, ColumnInfo3[] columns) {
        this.table = table;
        this.columns = columns == null ? new ColumnInfo3[0] : columns;
    }

    PropertyPath getTable() { return table; }

    ColumnInfo3[] getColumns() { return columns; }
}
