package ValvoTo;

/** Creates a table from a list of columns, and merges one table's rows into another, on a destination. */
public final class TempTableCreator {
    private TempTableCreator() { }

    /**
     * CREATE [kind] TABLE table (columns) [ON COMMIT options ROWS]: kind is e.g. "LOCAL TEMP" or
     * "GLOBAL TEMPORARY" (null for a plain table), options e.g. "PRESERVE" (null for none).
     */
    public static void createTable(TableOperations ops, TableRef table, ColumnInfo3[] columns, String kind, String options) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE ");
        if (kind != null && !kind.isEmpty()) sql.append(kind).append(' ');
        sql.append("TABLE ").append(ops.qualify(table)).append(" (");
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo3 c = columns[i];
            sql.append(i > 0 ? ", " : "").append(ops.quoteIdentifier(c.getName())).append(' ').append(typeOf(c));
            if (!c.isNullable()) sql.append(" NOT NULL");
        }
        sql.append(')');
        if (options != null && !options.isEmpty()) sql.append(" ON COMMIT ").append(options).append(" ROWS");
        ops.execute(sql.toString());
    }

    /** The SQL type of a column: its JDBC type name, with the length of character and the precision of decimal types. */
    static String typeOf(ColumnInfo3 c) {
        int t = c.getDataType();
        String name = SqlTypes.nameOf(t);
        switch (t) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR:
                return name + "(" + Math.max(1, c.getLength() > 0 ? c.getLength() : c.getPrecision()) + ")";
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
                return c.getPrecision() > 0 ? name + "(" + c.getPrecision() + ", " + Math.max(0, c.getScale()) + ")" : name;
            default:
                return name;
        }
    }

    /**
     * Merges src into dest: dest rows whose key columns match a src row are deleted, then all src
     * rows are inserted, in one transaction of the caller. Without key columns the rows are added.
     */
    public static void mergeTable(TableOperations ops, TableRef src, ColumnInfo3[] columns, TableRef dest, AlterOptions options) throws Exception {
        StringBuilder cols = new StringBuilder(), on = new StringBuilder();
        for (ColumnInfo3 c : columns) {
            String q = ops.quoteIdentifier(c.getName());
            cols.append(cols.length() > 0 ? ", " : "").append(q);
            if (c.isKey()) on.append(on.length() > 0 ? " AND " : "").append("S.").append(q).append(" = D.").append(q);
        }
        String target = ops.qualify(dest), source = ops.qualify(src);
        if (on.length() > 0) ops.execute("DELETE FROM " + target + " D WHERE EXISTS (SELECT 1 FROM " + source + " S WHERE " + on + ")");
        ops.execute("INSERT INTO " + target + " (" + cols + ") SELECT " + cols + " FROM " + source);
    }
}
