package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of one column of a table or a result: where it comes from, its SQL type and size, its
 * flags and a list of further attributes kept as name/value pairs (e.g. "SystemDataType", "int").
 * The getters answer under several names, as the callers ask for them.
 */
public class ColumnInfo3 {

    private final int ordinal;
    private final String catalog, schema, table, tableAlias, name, label;
    private final int type, subType, length, precision, scale;
    private final boolean computed, searchable, hidden, nullable, readOnly, key, autoIncrement;
    private final String description, extra;
    private final List attributes;

    /** A plain column of the given type and size, e.g. a VARCHAR(2000) for a column not found. */
    public ColumnInfo3(String name, int type, int size) {
        this(0, null, null, null, null, name, null, type, 0, size, size, 0, false, true, false, true, false, false, false,
                null, null, null);
    }

    /**
     * The column as the metadata readers build it. extra is the column it refers to ("Table.Column")
     * when it is a foreign key; attributes is a flat list of name/value pairs, or null.
     */
    public ColumnInfo3(int ordinal, String catalog, String schema, String table, String name, int type, int subType,
                       int length, int precision, int scale, boolean computed, boolean searchable, boolean hidden,
                       boolean nullable, boolean readOnly, boolean key, boolean autoIncrement, String description,
                       String extra, List attributes) {
        this(ordinal, catalog, schema, table, null, name, null, type, subType, length, precision, scale, computed, searchable,
                hidden, nullable, readOnly, key, autoIncrement, description, extra, attributes);
    }

    /** A column of a fixed table, with the alias of its table and its label. */
    public ColumnInfo3(int ordinal, String catalog, String schema, String table, String tableAlias, String name, String label,
                       int type, int length, int precision, int scale, boolean computed, boolean searchable, boolean hidden,
                       boolean nullable, boolean readOnly, boolean key, boolean autoIncrement, String description,
                       String extra, List attributes) {
        this(ordinal, catalog, schema, table, tableAlias, name, label, type, 0, length, precision, scale, computed, searchable,
                hidden, nullable, readOnly, key, autoIncrement, description, extra, attributes);
    }

    protected ColumnInfo3(int ordinal, String catalog, String schema, String table, String tableAlias, String name,
                          String label, int type, int subType, int length, int precision, int scale, boolean computed,
                          boolean searchable, boolean hidden, boolean nullable, boolean readOnly, boolean key,
                          boolean autoIncrement, String description, String extra, List attributes) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.tableAlias = tableAlias;
        this.name = name;
        this.label = label;
        this.type = type;
        this.subType = subType;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.computed = computed;
        this.searchable = searchable;
        this.hidden = hidden;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.description = description;
        this.extra = extra;
        this.attributes = attributes == null ? new ArrayList() : new ArrayList(attributes);
    }

    /** A copy of column with the given values; its attributes are kept, SystemDataType replaced. */
    public static ColumnInfo3 copyOf(ColumnInfo3 column, int ordinal, String catalog, String schema, String table,
                                     String label, String name, String systemTypeName, int type, int subType, int size,
                                     int precision, int scale, boolean computed, boolean searchable, boolean caseSensitive,
                                     boolean nullable, boolean readOnly, boolean key, boolean identity, String description,
                                     String extra) {
        List attrs = withAttribute(column.attributes, "SystemDataType", systemTypeName);
        attrs = withAttribute(attrs, "IsCaseSensitive", String.valueOf(caseSensitive));
        return new ColumnInfo3(ordinal, catalog, schema, table, column.tableAlias, name, label, type, subType, size, precision,
                scale, computed, searchable, column.hidden, nullable, readOnly, key, identity, description, extra, attrs);
    }

    /** A copy of column with the given values (the cache keeps these when a table changes). */
    public static ColumnInfo3 derive(ColumnInfo3 column, String catalog, String schema, String baseTable, String table,
                                     String tableAlias, String name, String label, int type, String typeName, int size,
                                     int precision, int scale, boolean nullable, boolean autoIncrement, boolean readOnly,
                                     boolean unique, boolean indexed, boolean primaryKey, boolean hidden, String description,
                                     int ordinal) {
        List attrs = withAttribute(column.attributes, "SystemDataType", typeName);
        attrs = withAttribute(attrs, "IsUnique", String.valueOf(unique));
        attrs = withAttribute(attrs, "IsIndexed", String.valueOf(indexed));
        attrs = withAttribute(attrs, "BaseTableName", baseTable);
        return new ColumnInfo3(ordinal, catalog, schema, table, tableAlias, name, label, type, column.subType, size, precision,
                scale, column.computed, column.searchable, hidden, nullable, readOnly, primaryKey, autoIncrement, description,
                column.extra, attrs);
    }

    private static List withAttribute(List attributes, String name, String value) {
        List out = new ArrayList();
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            if (!name.equalsIgnoreCase(String.valueOf(attributes.get(i)))) {
                out.add(attributes.get(i));
                out.add(attributes.get(i + 1));
            }
        }
        if (value != null) {
            out.add(name);
            out.add(value);
        }
        return out;
    }

    /** The value of the named attribute (names ignore case), or null. */
    public String getAttribute(String attribute) {
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            if (String.valueOf(attributes.get(i)).equalsIgnoreCase(attribute)) {
                Object v = attributes.get(i + 1);
                return v == null ? null : v.toString();
            }
        }
        return null;
    }

    public String getProperty(String attribute) { return getAttribute(attribute); }

    /** The attribute names, in order. */
    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i + 1 < attributes.size(); i += 2) names.add(String.valueOf(attributes.get(i)));
        return names;
    }

    /** The attributes as a flat name/value list (a copy). */
    public List getAttributes() { return new ArrayList(attributes); }

    private boolean flag(String attribute, boolean def) {
        String v = getAttribute(attribute);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    public int getOrdinal() { return ordinal; }

    public int getOrdinalPosition() { return ordinal; }

    public String getCatalog() { return catalog; }

    public String getCatalogName() { return catalog; }

    public String getSchema() { return schema; }

    public String getSchemaName() { return schema; }

    public String getTableName() { return table; }

    public String getTable() { return table; }

    /** The table the column was read from, when the result renamed it; else the table. */
    public String getBaseTableName() {
        String base = getAttribute("BaseTableName");
        return base != null ? base : table;
    }

    public String getBaseTable() { return getBaseTableName(); }

    public String getBaseColumn() {
        String base = getAttribute("BaseColumnName");
        return base != null ? base : name;
    }

    public String getTableAlias() { return tableAlias; }

    public String getName() { return name; }

    public String getColumnName() { return name; }

    public String getLabel() { return label != null ? label : name; }

    public String getColumnLabel() { return getLabel(); }

    public String getAlias() { return label; }

    public boolean hasAlias() { return label != null && label.length() > 0 && !label.equals(name); }

    /** The java.sql.Types code. */
    public int getType() { return type; }

    public int getDataType() { return type; }

    public int getSqlType() { return type; }

    public int getSubType() { return subType; }

    /** The native type name (the SystemDataType attribute), else the JDBC name of the type. */
    public String getTypeName() {
        String t = getAttribute("SystemDataType");
        if (t != null) return t;
        try {
            return java.sql.JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException ex) {
            return "OTHER";
        }
    }

    public String getSystemTypeName() { return getTypeName(); }

    public int getLength() { return length; }

    public int getSize() { return length; }

    public int getColumnSize() { return length; }

    /** Characters needed to show a value: the size, with room for sign and point for numbers. */
    public int getDisplaySize() {
        switch (type) {
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return precision + (scale > 0 ? 2 : 1);
            case java.sql.Types.BIT:
            case java.sql.Types.BOOLEAN:
                return 1;
            default:
                return length;
        }
    }

    public int getPrecision() { return precision; }

    public int getFormattedLength() { return precision; }

    public int getScale() { return scale; }

    public boolean isComputed() { return computed; }

    public boolean isSearchable() { return searchable; }

    public boolean isHidden() { return hidden; }

    public boolean isNullable() { return nullable; }

    /** java.sql.ResultSetMetaData's columnNullable (1) or columnNoNulls (0). */
    public int getNullability() { return nullable ? 1 : 0; }

    public boolean isReadOnly() { return readOnly; }

    public boolean isKey() { return key; }

    public boolean isPrimaryKey() { return key; }

    public boolean isAutoIncrement() { return autoIncrement; }

    public boolean isIdentity() { return autoIncrement; }

    public boolean isUnique() { return key || flag("IsUnique", false); }

    public boolean isIndexed() { return key || flag("IsIndexed", false); }

    public boolean isCaseSensitive() { return flag("IsCaseSensitive", false); }

    public String getDescription() { return description; }

    /** The column this one refers to, as "Table.Column", or null. */
    public String getExtraInfo() { return extra; }

    public String getReference() { return extra; }

    /** Options for Converter.convert of this column's values: Converter.UNSIGNED when unsigned. */
    public int getConversionOptions() {
        return flag("isUnsigned", false) ? Converter.UNSIGNED : 0;
    }

    @Override
    public String toString() {
        return (table == null ? "" : table + ".") + name;
    }

    /** The name the column had in its source table when the result renamed it; else null. */
    public String getOriginalName() { return getAttribute("BaseColumnName"); }
}
