package ValvoTo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes rows into a temporary table on the source server (the TEMP_ table of TempTables) so that
 * one statement can update a table from them. The tables live in the session of the connection's
 * data context; close drops the ones still there.
 */
class TempTableWriter {

    private final Config connection;
    private final Set<String> created = new LinkedHashSet<String>();

    TempTableWriter(Config connection) {
        this.connection = connection;
    }

    /** Creates the temporary table of a table with these columns, replacing an earlier one. */
    void createTable(PropertyPath table, ColumnInfo3[] columns) throws Exception {
        if (columns == null || columns.length == 0) {
            throw new SqlException("TempTableWriter", "The temporary table of [" + table.getName() + "] needs at least one column.");
        }
        String name = tempName(table);
        dropTable(table);
        StringBuilder sb = new StringBuilder("CREATE TEMPORARY TABLE ").append(name).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(SqlFormatter.quoteName(columns[i].getName())).append(' ').append(columnType(columns[i]));
        }
        SqlCommand.executeText(connection, sb.append(')').toString());
        created.add(name);
    }

    /**
     * Inserts one row: its names and values as the row's column map gives them. The values of a
     * literal row are SQL literals; the statement is parsed, so they reach the server as parsed
     * constants that the data context writes back.
     */
    void insertRow(PropertyPath table, ColumnReference row) throws Exception {
        String[] names = row.getNames();
        StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
        ItemList params = new ItemList();
        boolean literal = row instanceof RowItem && ((RowItem) row).isLiteral();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) { cols.append(", "); vals.append(", "); }
            cols.append(SqlFormatter.quoteName(names[i]));
            Object v = row.getValueAt(i);
            if (literal) {
                vals.append(v == null ? "NULL" : v.toString());
            } else {
                String p = "p" + (i + 1);
                params.add(new ParamInfo(p, v));
                vals.append('@').append(p);
            }
        }
        String sql = "INSERT INTO " + tempName(table) + " (" + cols + ") VALUES (" + vals + ")";
        SqlCommand.run(connection, NameParser.parse(sql), params).close();
    }

    /** Drops the temporary table of a table when it exists. */
    void dropTable(PropertyPath table) throws Exception {
        String name = tempName(table);
        SqlCommand.executeText(connection, "DROP TEMPORARY TABLE IF EXISTS " + name);
        created.remove(name);
    }

    /** Drops the temporary tables this writer created and still holds. */
    void close() throws Exception {
        Exception first = null;
        for (String name : created.toArray(new String[0])) {
            try {
                SqlCommand.executeText(connection, "DROP TEMPORARY TABLE IF EXISTS " + name);
            } catch (Exception ex) {
                if (first == null) first = ex;
            }
        }
        created.clear();
        if (first != null) throw first;
    }

    private static String tempName(PropertyPath table) {
        return SqlFormatter.quoteName(TempTables.getTempTable(table).getName());
    }

    /** The MySQL type of a column: its native type name, with the length or precision it needs. */
    static String columnType(ColumnInfo3 c) {
        String t = c.getTypeName() == null ? "TEXT" : c.getTypeName().toUpperCase();
        if (t.indexOf('(') >= 0) return t;
        switch (t) {
            case "CHAR": case "VARCHAR": case "NCHAR": case "NVARCHAR": case "BINARY": case "VARBINARY":
                return t + "(" + Math.max(1, Math.min(c.getLength() > 0 ? c.getLength() : c.getPrecision(), 16383)) + ")";
            case "DECIMAL": case "NUMERIC":
                return c.getPrecision() > 0 ? t + "(" + c.getPrecision() + "," + Math.max(0, c.getScale()) + ")" : t;
            case "LONGVARCHAR": case "LONGNVARCHAR": case "CLOB": case "NCLOB": case "OTHER":
                return "LONGTEXT";
            case "LONGVARBINARY": case "BLOB":
                return "LONGBLOB";
            case "BOOLEAN": case "BIT":
                return "TINYINT(1)";
            case "TIMESTAMP_WITH_TIMEZONE":
                return "TIMESTAMP";
            default:
                return t;
        }
    }
}
