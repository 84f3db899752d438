package ValvoTo;

/**
 * Lookups over statement parameters.
 */
public class ReplicationLogger {
    /** The parameter with this name, ignoring case and a leading @; null when there is none. */
    public static ParamInfo findByName(ItemList params, String name) {
        if (params == null || name == null) return null;
        String want = name.startsWith("@") ? name.substring(1) : name;
        for (ParamInfo p : params) {
            String n = p.getName();
            if (n != null && (n.startsWith("@") ? n.substring(1) : n).equalsIgnoreCase(want)) return p;
        }
        return null;
    }

    public static ParamInfo findParameter(ItemList params, String name) {
        return findByName(params, name);
    }

    /**
     * True when a command's SQL may run unparsed, as written: it has text and the connection
     * passes SQL through (QueryPassthrough, on by default).
     */
    public static boolean allowsUnparsed(Config conn, Command command) {
        NameParser q = command == null ? null : command.getQuery();
        return q != null && q.getSql() != null && conn.getBoolean("QueryPassthrough", true);
    }

    /** The DataType code of a java.sql.Types code. */
    public static int toDataType(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.NULL: return DataType.NULL;
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB: case java.sql.Types.NCLOB: return DataType.STRING;
            case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER:
            case java.sql.Types.BIGINT: case java.sql.Types.REAL: case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE: case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL: return DataType.NUMBER;
            case java.sql.Types.BIT: case java.sql.Types.BOOLEAN: return DataType.BOOLEAN;
            case java.sql.Types.DATE: case java.sql.Types.TIME: case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIME_WITH_TIMEZONE: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return DataType.DATETIME;
            case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB: return DataType.BINARY;
            default: return DataType.UNKNOWN;
        }
    }

    /**
     * The columns of a table that can tell which rows changed since a replication: its date and
     * time columns (TIMESTAMP, DATE) whose names speak of a change (modified, updated, changed),
     * in table order. A table that cannot be read has none; the reason goes to the context's log.
     */
    public static String[] getTimeColumns(Config config, PropertyPath table, ExecutionContext context) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        try {
            for (ColumnInfo3 c : config.getColumns(table.getSchema(), table.getTable(), table.getName())) {
                String n = c.getName() == null ? "" : c.getName().toLowerCase();
                if ((c.getDataType() == java.sql.Types.TIMESTAMP || c.getDataType() == java.sql.Types.DATE)
                        && (n.contains("modif") || n.contains("updat") || n.contains("change"))) {
                    names.add(c.getName());
                }
            }
        } catch (Exception ex) {
            if (context != null) context.log(2, "[" + config.getId() + "|Q-Id]\t[META|Cache ] ", OsUtils.getMessage(ex));
        }
        return names.toArray(new String[0]);
    }

    /** "Name=value;Name=value;" as a table, names in lower case; parts without "=" are skipped. */
    public static java.util.Hashtable<String, String> parseProperties(String text) {
        java.util.Hashtable<String, String> map = new java.util.Hashtable<>();
        if (text == null) return map;
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT), part.substring(eq + 1).trim());
        }
        return map;
    }

    /** The properties of a URL rest written as "Name=value;" pairs (e.g. from OsUtils.applyTemplate). */
    public static java.util.Hashtable<String, String> parseUrl(String text) {
        return parseProperties(text);
    }

    /** Writes a statement's text and its parameter values (one a line) to the context's log at level 3. */
    public static void log(BatchQuery batch, ParamList params, ExecutionContext context) {
        if (context == null || batch == null) return;
        StringBuilder b = new StringBuilder("Executing: ").append(batch.getSql());
        if (params != null) {
            for (NamedParam p : params) b.append("\n  @").append(p.getName()).append(" = ").append(p.getValue());
        }
        context.log(3, "[BulkRows] ", b.toString());
    }

    /** The columns of a table as the connection's metadata lists them; null parts match any catalog or schema. */
    public static ColumnInfo3[] getColumns(ConnectionProperties4 conn, String catalog, String schema, String table) throws Exception {
        ColumnInfo3[] columns = conn.getColumns(catalog, schema, table);
        return columns == null ? new ColumnInfo3[0] : columns;
    }

    /**
     * The keys that tell the versions of a row apart, which CHECKCACHE compares between source and
     * cache: the table's change-time columns (as getTimeColumns picks them). catalog applies when
     * the path names none. A table that cannot be read throws.
     */
    public static String[] getPrimaryKeys(Config config, PropertyPath table, String catalog) throws SqlException {
        java.util.List<String> names = new java.util.ArrayList<String>();
        try {
            for (ColumnInfo3 c : getColumns(config, table.getCatalog() == null ? catalog : table.getCatalog(), table.getSchema(), table.getName())) {
                String n = c.getName() == null ? "" : c.getName().toLowerCase();
                if ((c.getDataType() == java.sql.Types.TIMESTAMP || c.getDataType() == java.sql.Types.DATE)
                        && (n.contains("modif") || n.contains("updat") || n.contains("change"))) names.add(c.getName());
            }
        } catch (SqlException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SqlException("ReplicationLogger", OsUtils.getMessage(ex), ex);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Writes an unparsed statement that a CACHE run executed to the replication log (the
     * connection's log at level 2): its text, row cap, rows affected and replication mode.
     */
    public static void log(Config config, NameParser query, int maxRows, long affectedRows, int mode) {
        if (config == null || query == null) return;
        config.log("Replicated statement: [" + query.getText() + "] maxRows=" + maxRows + ", rows affected: " + affectedRows
                + ", mode: " + mode, 2, "META", "Repl");
    }
}
