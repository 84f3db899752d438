package ValvoTo;

/**
 * The rows of a CACHE query with the columns the cache table is made from. A column of the query
 * over one plain table takes the table's metadata of the same name (key, type, size); then the
 * column definitions given with the statement set type, size, scale, nullability and key. Over
 * joins, no column keeps the key flag of its own table unless a definition sets it. A value is
 * converted to its column's defined type. The run's options shape the rows no further here.
 */
class ChangeFilterCursor extends DataSetReader {
    private final CacheEntry entry;
    private final NodeList<ChangeFilter> definitions;
    private final boolean joined;
    private ColumnInfo3[] columns;
    /** Per column, the type a definition changed it to, or null. */
    private Integer[] converted;

    public ChangeFilterCursor(DataSet rows, CacheEntry entry, NodeList<ChangeFilter> definitions, AlterOptions options, boolean joined) {
        super(rows);
        this.entry = entry;
        this.definitions = definitions;
        this.joined = joined;
    }

    @Override
    public ColumnInfo3[] getColumns() throws Exception {
        if (columns != null) return columns;
        ColumnInfo3[] src = super.getColumns();
        ColumnInfo3[] out = new ColumnInfo3[src.length];
        converted = new Integer[src.length];
        for (int i = 0; i < src.length; i++) {
            ColumnInfo3 c = src[i];
            ColumnInfo3 t = entry == null || joined ? null : entry.getColumn(c.getColumnName());
            ColumnInfo3 base = t != null ? t : c;
            boolean key = t != null ? t.isKey() : c.isKey() && !joined;
            int type = base.getType(), size = base.getLength(), precision = base.getPrecision(), scale = base.getScale();
            boolean nullable = base.isNullable();
            String typeName = base.getTypeName();
            ChangeFilter d = find(c.getColumnName());
            if (d != null) {
                if (d.type != null) {
                    typeName = d.type;
                    type = TypeCodes.fromName(d.type);
                    if (type != base.getType()) converted[i] = type;
                }
                if (d.getLength() > 0) size = precision = d.getLength();
                scale = d.scale;
                nullable = d.nullable && !d.primaryKey;
                key = d.primaryKey;
            }
            out[i] = ColumnInfo3.derive(c, c.getCatalog(), c.getSchema(), base.getBaseTableName(), c.getTableName(), c.getTableAlias(),
                    c.getColumnName(), c.getLabel(), type, typeName, size, precision, scale, nullable, base.isAutoIncrement(),
                    c.isReadOnly(), key || base.isUnique(), key || base.isIndexed(), key, c.isHidden(), c.getDescription(), i);
        }
        return columns = out;
    }

    private ChangeFilter find(String name) {
        if (definitions == null || name == null) return null;
        for (ChangeFilter d : definitions) {
            if (name.equalsIgnoreCase(d.name)) return d;
        }
        return null;
    }

    @Override
    public Object getValue(int column) throws Exception {
        Object v = super.getValue(column);
        if (columns == null) getColumns();
        return v == null || column >= converted.length || converted[column] == null ? v : ResultSetImpl.convert(v, converted[column]);
    }
}
