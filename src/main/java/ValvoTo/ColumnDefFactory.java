package ValvoTo;

import java.sql.Types;

/** Column definitions for CREATE and ALTER TABLE made from a column's metadata. */
final class ColumnDefFactory {
    private ColumnDefFactory() {
    }

    /**
     * The definition of the column: its name, its SQL type name (TypeCodes), the size of text and
     * binary types, the precision and scale of decimals, and its nullability.
     */
    static ColumnDef create(ColumnInfo3 column) {
        ColumnDef def = new ColumnDef();
        int type = column.getDataType();
        def.name = column.getColumnName();
        def.type = TypeCodes.toTypeName(type);
        def.typeName = type == Types.TIMESTAMP ? "TIMESTAMP" : def.type;
        switch (type) {
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.BINARY: case Types.VARBINARY:
                def.size = "" + (column.getColumnSize() > 0 ? column.getColumnSize() : 255);
                break;
            case Types.DECIMAL: case Types.NUMERIC:
                if (column.getPrecision() > 0) {
                    def.size = "" + column.getPrecision();
                    def.scale = "" + column.getScale();
                }
                break;
            default:
                break;
        }
        def.nullable = column.isNullable() && !column.isPrimaryKey();
        def.primaryKey = column.isPrimaryKey();
        return def;
    }

    /** The definition as SQL: name, type, size or precision and scale, NOT NULL. */
    static String toSql(ColumnDef def) {
        StringBuilder sb = new StringBuilder(SqlFormatter.quoteName(def.name));
        String type = def.typeName != null ? def.typeName : def.type;
        if (type != null) sb.append(' ').append(type);
        String size = !DriverUtils.isNullOrEmpty(def.size) ? def.size : def.precision;
        if (type != null && !DriverUtils.isNullOrEmpty(size)) {
            sb.append('(').append(size);
            if (!DriverUtils.isNullOrEmpty(def.scale)) sb.append(',').append(def.scale);
            sb.append(')');
        }
        if (!def.nullable) sb.append(" NOT NULL");
        if (def.defaultValue != null) sb.append(" DEFAULT ").append(def.defaultValue);
        return sb.toString();
    }

    /** The definitions of a list, separated by commas; other nodes are written as their text. */
    static String toSql(NodeList<?> defs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : defs) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(o instanceof ColumnDef ? toSql((ColumnDef) o) : String.valueOf(o));
        }
        return sb.toString();
    }

    /** The definition as a CREATE TABLE statement holds it. */
    static ChangeFilter toChangeFilter(ColumnDef def) {
        ChangeFilter c = new ChangeFilter();
        c.name = def.name;
        c.type = def.typeName != null ? def.typeName : def.type;
        c.length = !DriverUtils.isNullOrEmpty(def.size) ? def.size : def.precision;
        c.scale = OsUtils.parseInt(def.scale, 0);
        c.nullable = def.nullable;
        c.primaryKey = def.primaryKey;
        c.defaultValue = def.defaultValue;
        return c;
    }

    /**
     * True when the store keeps the table in memory, or reading the table's columns gives at least
     * one; a failed read gives false.
     */
    static boolean tableExists(ConnectionWrapper connection, PropertyPath table) {
        try {
            if (connection instanceof TableProvider && ((TableProvider) connection).getTableResult(TableRef.of(table)) != null) return true;
            ColumnInfo3[] columns = connection.getColumns(table.getSchema(), table.getTable(), table.getName());
            return columns != null && columns.length > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Creates the REPLICATE status table (TableName, LastModTime, LastRunTime, Status, Info) through
     * a data context; an existing table is dropped first with replace, and kept without it.
     */
    static void createTable(DataContext connection, PropertyPath table, boolean replace) throws Exception {
        ColumnInfo3[] existing = connection.getColumns(table.getSchema(), table.getTable(), table.getName());
        boolean exists = existing != null && existing.length > 0;
        if (exists && !replace) return;
        String name = table.getBareName();
        if (exists) run(connection, "DROP TABLE " + name);
        run(connection, "CREATE TABLE " + name + " (TableName VARCHAR(250) NOT NULL PRIMARY KEY, LastModTime TIMESTAMP, "
                + "LastRunTime TIMESTAMP, Status VARCHAR(1), Info VARCHAR(4000))");
    }

    private static void run(DataContext connection, String sql) throws Exception {
        DataStatement stmt = connection.prepare(new Command(NameParser.parse(sql), 1));
        try {
            connection.execute(stmt);
        } finally {
            connection.closeStatement(stmt);
        }
    }
}
