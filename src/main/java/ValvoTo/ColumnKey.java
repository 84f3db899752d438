package ValvoTo;

/** A column as a key of range plans: table alias and column name, compared ignoring case. */
public final class ColumnKey {
    private final ColumnNode column;
    private final String key;

    public ColumnKey(ColumnNode column) {
        this.column = column;
        String t = column.getTable() == null ? "" : column.getTable().getAlias();
        this.key = ((t == null ? "" : t) + "." + column.getName()).toUpperCase();
    }

    public ColumnNode getColumn() { return column; }

    public String getTableAlias() { return column.getTable() == null ? null : column.getTable().getAlias(); }

    @Override
    public boolean equals(Object o) { return o instanceof ColumnKey && ((ColumnKey) o).key.equals(key); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return key; }
}
