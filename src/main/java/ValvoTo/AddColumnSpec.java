package ValvoTo;

/** The ADD action of an ALTER TABLE: the column definitions to add. */
public class AddColumnSpec {
    private final NodeList<?> columns;
    private final boolean ifNotExists;
    private final boolean first;

    public AddColumnSpec(NodeList<?> columns, boolean ifNotExists, boolean first) {
        this.columns = columns;
        this.ifNotExists = ifNotExists;
        this.first = first;
    }

    public NodeList<?> getColumns() { return columns; }

    /** One ADD per column, as both MySQL and Derby accept it: ADD c1 INTEGER, ADD c2 ... */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : columns) {
            if (sb.length() > 0) sb.append(", ");
            sb.append("ADD ").append(ifNotExists ? "IF NOT EXISTS " : "")
              .append(o instanceof ColumnDef ? ColumnDefFactory.toSql((ColumnDef) o) : String.valueOf(o));
            if (first) sb.append(" FIRST");
        }
        return sb.toString();
    }
}
