/*
 * Renders the DROP COLUMN part of an ALTER TABLE as text, with one clause per column and the
 * clauses joined by commas.
 */
package ValvoTo;

/** The DROP COLUMN action of an ALTER TABLE. */
public class DropColumnSpec {
    private final NodeList<?> columns;
    private final boolean ifExists;

    public DropColumnSpec(NodeList<?> columns, boolean ifExists) {
        this.columns = columns;
        this.ifExists = ifExists;
    }

    public NodeList<?> getColumns() { return columns; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : columns) {
            // The separator is added only after something has been written, so columns a and b
            // give two DROP COLUMN clauses joined by a single comma.
            if (sb.length() > 0) sb.append(", ");
            // A ColumnDef gives its name field; any other element is turned into text with
            // String.valueOf before SqlFormatter.quoteName is applied.
            String name = o instanceof ColumnDef ? ((ColumnDef) o).name : String.valueOf(o);
            sb.append("DROP COLUMN ").append(ifExists ? "IF EXISTS " : "").append(SqlFormatter.quoteName(name));
        }
        return sb.toString();
    }
}
