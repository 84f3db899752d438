package ValvoTo;

/**
 * A table that the driver answers itself from rows kept in a destination database (such as the
 * REPLICATE status table). A bound instance comes from createFor; fetchStatusRow reads one row and
 * getFieldValue the fields that the table shows.
 */
abstract class VirtualTable {

    /** Whether this table is the one the current context works on. */
    public abstract boolean matchesCurrentContext();

    /** Whether a stored table has the columns of this one. */
    public abstract boolean hasColumns(ColumnInfo3[] columns);

    /** A new instance bound to a configuration, a destination and the stored table. */
    public abstract VirtualTable createFor(Config settings, DataContext connection, PropertyPath table, TableInfo context);

    /** Creates the stored table when it is missing. */
    public abstract void ensureTable() throws Exception;

    /** The row for a query's key, or null when none is stored. */
    public abstract StatusRow fetchStatusRow(SelectQuery query, String schema, String name) throws Exception;

    public abstract Object getFieldValue(String name, StatusRow row) throws Exception;

    /** Whether each expected column is among the actual ones (names ignoring case, same SQL type). */
    protected static boolean matchesColumns(ColumnInfo3[] expected, ColumnInfo3[] actual) {
        if (actual == null) return false;
        for (ColumnInfo3 e : expected) {
            boolean found = false;
            for (ColumnInfo3 a : actual) {
                if (a != null && e.getName().equalsIgnoreCase(a.getName())) {
                    found = SqlTypeUtil.isSameFamily(e.getDataType(), a.getDataType());
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /** The column names, comma separated, for a SELECT list. */
    protected static String columnList(ColumnInfo3[] columns) {
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo3 c : columns) sb.append(sb.length() > 0 ? ", " : "").append(c.getName());
        return sb.toString();
    }

    /** The values of the first row that a query returns, or null when it returns none. */
    protected static Object[] queryRow(DataContext connection, String sql, ItemList parameters) throws Exception {
        DataStatement stmt = connection.prepare(new Command(NameParser.parse(sql), 1));
        DataSet rs = null;
        try {
            rs = connection.executeQuery(stmt, parameters, 0);
            if (!rs.next()) return null;
            Object[] values = new Object[rs.getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = rs.getValue(i);
            return values;
        } finally {
            if (rs != null) rs.close();
            connection.closeStatement(stmt);
        }
    }
}
