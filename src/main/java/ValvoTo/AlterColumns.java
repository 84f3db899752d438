package ValvoTo;

/** The action of an ALTER TABLE that changes the type or size of columns. */
public class AlterColumns {
    private final NodeList<?> columns;

    public AlterColumns(NodeList<?> columns) {
        this.columns = columns;
    }

    public NodeList<?> getColumns() { return columns; }

    /** ALTER COLUMN c SET DATA TYPE t, the standard form (Derby, PostgreSQL, DB2). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : columns) {
            if (sb.length() > 0) sb.append(", ");
            ColumnDef d = (ColumnDef) o;
            String def = ColumnDefFactory.toSql(d);
            String name = SqlFormatter.quoteName(d.name);
            sb.append("ALTER COLUMN ").append(name).append(" SET DATA TYPE")
              .append(def.substring(name.length()).replace(" NOT NULL", ""));
        }
        return sb.toString();
    }
}
