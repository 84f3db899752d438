package ValvoTo;

/**
 * A command prepared on a JDBC connection: its text is sent as a java.sql.PreparedStatement and
 * its values are bound as parameters, in list order.
 */
public class PreparedHandle implements DataStatement {
    private static final java.util.regex.Pattern TOKENS =
            java.util.regex.Pattern.compile("'(?:[^']|'')*'|\\[([^\\]]*)\\]|`((?:[^`]|``)*)`|@(\\w+)");

    private final Command command;
    private final java.sql.PreparedStatement statement;
    private final java.util.List<String> names;

    public PreparedHandle(Command command, java.sql.PreparedStatement statement, java.util.List<String> names) {
        this.command = command;
        this.statement = statement;
        this.names = names;
    }

    /**
     * Prepares the command's text on the connection: [name] and `name` are quoted as the database
     * quotes names, and each @name becomes a ? bound by that name (or by position).
     */
    public static PreparedHandle prepare(java.sql.Connection connection, Command command) throws Exception {
        if (connection == null) throw new SqlException("SQL", "The connection is not open.");
        java.util.List<String> names = new java.util.ArrayList<String>();
        String sql = toJdbcSql(connection, command.getQuery().getSql(), names);
        return new PreparedHandle(command, connection.prepareStatement(sql), names);
    }

    /** The text as JDBC takes it: names quoted as the database quotes them, each @name a ? (added to names). */
    static String toJdbcSql(java.sql.Connection connection, String text, java.util.List<String> names) throws Exception {
        String quote = connection.getMetaData().getIdentifierQuoteString();
        quote = quote == null || quote.isBlank() ? "" : quote.trim();
        StringBuffer sql = new StringBuffer();
        java.util.regex.Matcher m = TOKENS.matcher(text);
        while (m.find()) {
            String r = m.group();
            if (m.group(1) != null) r = quote + m.group(1) + quote;
            else if (m.group(2) != null) r = quote + m.group(2).replace("``", "`") + quote;
            else if (m.group(3) != null) { r = "?"; names.add(m.group(3)); }
            m.appendReplacement(sql, java.util.regex.Matcher.quoteReplacement(r));
        }
        m.appendTail(sql);
        return sql.toString();
    }

    public Command getCommand() { return command; }

    public java.sql.PreparedStatement getStatement() { return statement; }

    /**
     * Runs the statement. params binds when it is a list of named values; anything else (a log
     * context, null) binds nothing. The cursor reads the rows, or reports the update count.
     */
    public Cursor execute(Object params) throws Exception {
        statement.clearParameters();
        if (params instanceof java.util.List) {
            java.util.List<?> list = (java.util.List<?>) params;
            for (int i = 0; i < list.size(); i++) {
                Object p = list.get(i);
                java.util.List<Integer> indexes = new java.util.ArrayList<Integer>();
                if (p instanceof NamedParam && ((NamedParam) p).getName() != null) {
                    String name = ((NamedParam) p).getName();
                    String key = name.startsWith("@") ? name.substring(1) : name;
                    for (int at = 0; at < names.size(); at++) if (names.get(at).equals(key)) indexes.add(at + 1);
                }
                if (indexes.isEmpty()) indexes.add(i + 1);
                Object v = p instanceof NamedParam ? ((NamedParam) p).getValue() : p;
                for (int index : indexes) {
                    if (v == null) statement.setNull(index, p instanceof NamedParam ? ((NamedParam) p).getType() : java.sql.Types.NULL);
                    else statement.setObject(index, v);
                }
            }
        }
        if (statement.execute()) return new Cursor(statement.getResultSet(), -1);
        return new Cursor(null, statement.getUpdateCount());
    }

    public void close() throws Exception { if (statement != null) statement.close(); }

    /** The result of one execution: a cursor over its rows, or its update count. */
    public static class Cursor extends ResultCursor implements DataSet {
        private final int updateCount;
        private final boolean hasRows;

        Cursor(java.sql.ResultSet rows, int updateCount) {
            super(rows);
            this.hasRows = rows != null;
            this.updateCount = updateCount;
        }

        @Override
        public boolean next() throws Exception { return hasRows && super.next(); }

        @Override
        public ColumnInfo[] getColumns() throws Exception { return hasRows ? super.getColumns() : new ColumnInfo[0]; }

        @Override
        public int getColumnCount() { return hasRows ? super.getColumnCount() : 0; }

        @Override
        public int getRowCount() { return -1; }

        @Override
        public int getUpdateCount() { return updateCount; }

        @Override
        public void close() throws Exception { if (hasRows) super.close(); }
    }

    /** The command the statement was prepared from (the same as getCommand). */
    public Command getContext() { return command; }

    /** A cursor over the rows (or the update count) of a data set that a data context returned. */
    public static class DataSetCursor extends Cursor {
        private final DataSet rows;

        public DataSetCursor(DataSet rows) throws Exception {
            super(null, rows.getUpdateCount());
            this.rows = rows;
        }

        @Override
        public boolean next() throws Exception { return rows.next(); }

        @Override
        public ColumnInfo[] getColumns() throws Exception {
            ColumnInfo3[] cols = rows.getColumns();
            ColumnInfo[] out = new ColumnInfo[cols.length];
            for (int i = 0; i < cols.length; i++) {
                out[i] = cols[i] instanceof ColumnInfo ? (ColumnInfo) cols[i]
                        : ColumnInfo.create(i, cols[i].getTableName(), null, cols[i].getColumnName(), cols[i].getLabel(), cols[i]);
            }
            return out;
        }

        @Override
        public int getColumnCount() { return rows.getColumnCount(); }

        @Override
        public Object getColumnValue(int column) throws Exception { return rows.getValue(column); }

        @Override
        public Object getValue(int column) throws Exception { return rows.getValue(column); }

        @Override
        public void close() throws Exception { rows.close(); }
    }
}
