package ValvoTo;

/** One row of a virtual status table: its values in the table's column order, and where it came from. */
class StatusRow {
    public final ColumnInfo3[] columns;
    public final Object[] values;
    private VirtualTable source;
    private SelectQuery query;

    public StatusRow(ColumnInfo3[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object[] getValues() { return values; }

    public VirtualTable getSource() { return source; }

    public void setSource(VirtualTable source) { this.source = source; }

    /** The query the row answers. */
    public SelectQuery getQuery() { return query; }

    public void setQuery(SelectQuery query) { this.query = query; }

    /** A field as the source table shows it. */
    public Object getField(String name) throws Exception {
        return source.getFieldValue(name, this);
    }
}
