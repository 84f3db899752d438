/*
 * Describes one column of a table index: where the table sits, which index holds the column,
 * whether the index is unique or a primary key, its type, sort direction, position and an untyped
 * reference. Every value is set once in the constructor and only read back through getters.
 */
package ValvoTo;

/**
 * One column of a table index; position is zero-based.
 */
public class IndexInfo2 {
    private final String catalog, schema, table, indexName, columnName, ascOrDesc;
    private final boolean unique, primaryKey;
    private final int type, position;
    /**
     * Stored as given and handed back unchanged by getReference.
     */
    private final Object reference;

    /**
     * The arguments do not follow the field order: unique and primaryKey come before type, and
     * ascOrDesc comes after it. No argument is checked, so nulls are stored as passed.
     */
    public IndexInfo2(String catalog, String schema, String table, String indexName, String columnName, boolean unique,
                      boolean primaryKey, int type, String ascOrDesc, int position, Object reference) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.primaryKey = primaryKey;
        this.type = type;
        this.ascOrDesc = ascOrDesc;
        this.position = position;
        this.reference = reference;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getIndexName() { return indexName; }
    public String getColumnName() { return columnName; }
    public boolean isUnique() { return unique; }
    public boolean isPrimaryKey() { return primaryKey; }
    public int getType() { return type; }
    public String getAscOrDesc() { return ascOrDesc; }
    /**
     * Zero-based, so the first column of an index reports 0.
     */
    public int getPosition() { return position; }
    public Object getReference() { return reference; }
}
