package ValvoTo;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

/**
 * Names and types as the engine writes them: identifiers in [brackets], java.sql.Types codes by
 * name, the columns of created tables and of the DUAL table.
 */
public final class Quoter {
    private Quoter() {
    }

    /** The name in brackets, a ']' in it doubled. */
    public static String quote(String name) {
        return "[" + (name == null ? "" : name.replace("]", "]]")) + "]";
    }

    /** True for a name in [brackets], `backquotes` or "double quotes". */
    public static boolean isQuoted(String name) {
        if (name == null || name.length() < 2) return false;
        char a = name.charAt(0), z = name.charAt(name.length() - 1);
        return a == '[' && z == ']' || a == '`' && z == '`' || a == '"' && z == '"';
    }

    /** The name of a java.sql.Types code, e.g. VARCHAR for 12; OTHER for an unknown code. */
    public static String getTypeName(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException ex) {
            return "OTHER";
        }
    }

    public static String toTypeName(int sqlType) { return getTypeName(sqlType); }

    public static String typeName(int sqlType) { return getTypeName(sqlType); }

    /**
     * The column of a created table: its names, java.sql.Types type, position, length and scale,
     * whether it is a key, nullable ("true"/"false"), description, the column it refers to,
     * default value, whether it is an auto-increment column, read-only ("true"/"false") and
     * hidden. The default value is kept as the DefaultValue attribute.
     */
    /** A column given by its type name and its scale as text or number, as a column definition holds them. */
    public static ColumnInfo3 createColumn(String catalog, String schema, String table, String name, String typeName, int ordinal,
                                           int length, Object scale, boolean key, String nullable, String description,
                                           String extra, Object defaultValue, boolean autoIncrement, String readOnly,
                                           boolean hidden) {
        return createColumn(catalog, schema, table, name, TypeCodes.fromName(typeName), ordinal, length, OsUtils.parseInt(scale == null ? null : scale.toString(), 0),
                key, nullable, description, extra, defaultValue, autoIncrement, readOnly, hidden);
    }

    public static ColumnInfo3 createColumn(String catalog, String schema, String table, String name, int type, int ordinal,
                                           int length, int scale, boolean key, String nullable, String description,
                                           String extra, Object defaultValue, boolean autoIncrement, String readOnly,
                                           boolean hidden) {
        List attributes = null;
        if (defaultValue != null) {
            attributes = new ArrayList();
            attributes.add("DefaultValue");
            attributes.add(String.valueOf(defaultValue));
        }
        return new ColumnInfo3(ordinal, catalog, schema, table, name, type, 0, length, length, scale, false, true, hidden,
                OsUtils.parseBoolean(nullable, true), OsUtils.parseBoolean(readOnly, false), key, autoIncrement,
                OsUtils.isEmpty(description) ? null : description, OsUtils.isEmpty(extra) ? null : extra, attributes);
    }

    /** True for the one-row DUAL table, named without a schema. */
    public static boolean isDualTable(String catalog, String schema, String name) {
        return OsUtils.isEmpty(schema) && "DUAL".equalsIgnoreCase(name);
    }

    /** The column of the DUAL table: DUMMY, a VARCHAR(1). */
    public static ColumnInfo3[] getDualColumns(String catalog, String schema, String name) {
        return new ColumnInfo3[]{createColumn(catalog, schema, name, "DUMMY", java.sql.Types.VARCHAR, 0, 1, 0, false, "true",
                null, null, null, false, "true", false)};
    }
}
