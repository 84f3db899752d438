/*
 * Immutable record of one primary-key column: its catalog, schema, table and column names, the key
 * name, its 1-based sequence within the key, and an opaque reference object.
 */
package ValvoTo;

/**
 * One column of a table's primary key, with its position in the key.
 */
public class PrimaryKeyInfo {
    private final short keySeq;
    private final String keyName, catalog, schema, table, column;
    private final Object reference;

    public PrimaryKeyInfo(short keySeq, String keyName, String catalog, String schema, String table, String column, Object reference) {
        this.keySeq = keySeq;
        this.keyName = keyName;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.reference = reference;
    }

    public short getKeySeq() { return keySeq; }
    public String getKeyName() { return keyName; }
    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getColumn() { return column; }
    public Object getReference() { return reference; }

    /**
     * The int is narrowed with a cast, so values above 32767 wrap, and 32768 becomes -32768.
     */
    public PrimaryKeyInfo(int keySeq, String keyName, String catalog, String schema, String table, String column, Object reference) {
        this((short) keySeq, keyName, catalog, schema, table, column, reference);
    }
}
