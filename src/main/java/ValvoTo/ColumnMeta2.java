/*
 * An immutable record of one column or parameter, filled once by the constructor and read back
 * through plain getters. Both getName and getColumnName return the same name field. Only the extra
 * values get any work: getValues turns the loosely typed values object into a text array, and
 * getValue scans that array as name/value pairs.
 */
package ValvoTo;

/**
 * Describes one column or procedure parameter: its place, names, direction, java.sql.Types code,
 * sizes and native type name.
 */
public class ColumnMeta2 {
    private final int ordinal;
    private final String fullName, catalog, schema, table, name, typeName, remarks;
    private final int direction, dataType, length, precision, scale;
    private final boolean nullable, readOnly;
    /**
     * The values may be a String[], a List or any other object. Any other object, null included,
     * reads as no values at all.
     */
    private final Object values;

    public ColumnMeta2(int ordinal, String fullName, String catalog, String schema, String table, String name,
                       int direction, int dataType, int length, int precision, int scale, boolean nullable,
                       boolean readOnly, String typeName, String remarks, Object values) {
        this.ordinal = ordinal;
        this.fullName = fullName;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.direction = direction;
        this.dataType = dataType;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.typeName = typeName;
        this.remarks = remarks;
        this.values = values;
    }

    public int getOrdinalPosition() { return ordinal; }
    public String getFullName() { return fullName; }
    public String getCatalogName() { return catalog; }
    public String getSchemaName() { return schema; }
    public String getTableName() { return table; }
    public String getName() { return name; }
    public String getColumnName() { return name; }
    public int getDirection() { return direction; }
    public int getDataType() { return dataType; }
    public int getLength() { return length; }
    public int getPrecision() { return precision; }
    public int getScale() { return scale; }
    public boolean isNullable() { return nullable; }
    public boolean isReadOnly() { return readOnly; }
    public String getTypeName() { return typeName; }
    public String getRemarks() { return remarks; }
    /** The extra values: a list of name/value pairs (or a String[] of them), as text. */
    public String[] getValues() {
        // The stored array itself is returned, so writing into it changes what later calls of
        // getValues and getValue see.
        if (values instanceof String[]) return (String[]) values;
        if (values instanceof java.util.List) {
            java.util.List l = (java.util.List) values;
            String[] out = new String[l.size()];
            // Each element becomes its toString text and a null element stays null, so a list of
            // "Scale" and 5 gives {"Scale", "5"}.
            for (int i = 0; i < out.length; i++) out[i] = l.get(i) == null ? null : l.get(i).toString();
            return out;
        }
        // This empty result makes getValue return null for every name.
        return new String[0];
    }

    /** The extra value that follows this name in the pairs, or null. */
    public String getValue(String name) {
        String[] v = getValues();
        // Names are read only at even positions. The i + 1 bound skips a trailing name that has no
        // value, so {"a", "1", "b"} never matches "b".
        for (int i = 0; i + 1 < v.length; i += 2) {
            // On a repeated name the first pair wins, and a value that happens to equal the name
            // is never taken as a name.
            if (v[i] != null && v[i].equalsIgnoreCase(name)) return v[i + 1];
        }
        return null;
    }
}
