package ValvoTo;

import java.util.List;

/**
 * Column metadata of a result: a ColumnInfo3 with the alias of its table and the label the query
 * gives the column.
 */
public class ColumnInfo extends ColumnInfo3 {

    private final String tableAlias;
    private final String label;

    public ColumnInfo(int ordinal, String catalog, String schema, String table, String tableAlias, String name, String label,
                      int type, int subType, int length, int precision, int scale, boolean flag1, boolean flag2, boolean flag3,
                      boolean nullable, boolean readOnly, boolean key, boolean autoIncrement, String description, String extra,
                      List attributes) {
        super(ordinal, catalog, schema, table, tableAlias, name, label, type, subType, length, precision, scale, flag1, flag2, flag3,
                nullable, readOnly, key, autoIncrement, description, extra, attributes);
        this.tableAlias = tableAlias;
        this.label = label;
    }

    /**
     * A result column as a result reports it. Its base table and column and the unique and
     * case-sensitive flags go into its attributes, ahead of the given ones so that they win.
     */
    public ColumnInfo(String catalog, String schema, String table, String baseTable, String baseColumn, String name,
                      String label, int type, int subType, int length, int precision, int scale, int nullability,
                      boolean autoIncrement, boolean readOnly, boolean unique, boolean searchable, boolean key,
                      boolean hidden, boolean caseSensitive, String description, List attributes) {
        this(0, catalog, schema, table, null, name, label, type, subType, length, precision, scale, false, searchable, hidden,
                nullability != java.sql.ResultSetMetaData.columnNoNulls, readOnly, key, autoIncrement, description, null,
                withFlags(attributes, "BaseTableName", baseTable, "BaseColumnName", baseColumn,
                        "IsUnique", String.valueOf(unique), "IsCaseSensitive", String.valueOf(caseSensitive)));
    }

    private static List withFlags(List attributes, String... pairs) {
        List all = new java.util.ArrayList(java.util.Arrays.asList((Object[]) pairs));
        if (attributes != null) all.addAll(attributes);
        return all;
    }

    public ColumnInfo(String name, int type, int size) {
        super(name, type, size);
        this.tableAlias = null;
        this.label = name;
    }

    /** A copy of src at a new position, under a table alias and a label. */
    public static ColumnInfo create(int ordinal, String tableName, String tableAlias, String columnName, String label, ColumnInfo3 src) {
        return new ColumnInfo(ordinal, src.getCatalog(), src.getSchema(), tableName, tableAlias, columnName, label, src.getDataType(), src.getSubType(),
                src.getLength(), src.getPrecision(), src.getScale(), src.isComputed(), src.isSearchable(), src.isHidden(), src.isNullable(), src.isReadOnly(), src.isKey(),
                src.isAutoIncrement(), src.getDescription(), null, ColumnAttributes.of(src));
    }

    @Override
    public String getTableAlias() { return tableAlias != null ? tableAlias : getTableName(); }

    @Override
    public String getLabel() { return label != null ? label : getColumnName(); }

    @Override
    public String getAlias() { return getLabel(); }

    /** A column as a metadata reader builds it, labelled with its name. */
    public ColumnInfo(int ordinal, String catalog, String schema, String table, String name, int type, int subType, int length,
                      int precision, int scale, boolean computed, boolean searchable, boolean hidden, boolean nullable,
                      boolean readOnly, boolean key, boolean autoIncrement, String description, String extra, List attributes) {
        this(ordinal, catalog, schema, table, null, name, name, type, subType, length, precision, scale, computed, searchable, hidden,
                nullable, readOnly, key, autoIncrement, description, extra, attributes);
    }

    /** A column of a table the driver defines itself, without a sub-type. */
    public ColumnInfo(int ordinal, String catalog, String schema, String table, String name, int type, int length, int precision,
                      int scale, boolean computed, boolean searchable, boolean hidden, boolean nullable, boolean readOnly,
                      boolean key, boolean autoIncrement, String description, String extra, List attributes) {
        this(ordinal, catalog, schema, table, name, type, 0, length, precision, scale, computed, searchable, hidden, nullable,
                readOnly, key, autoIncrement, description, extra, attributes);
    }
}
