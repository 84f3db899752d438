/*
 * Immutable record of one column pair of a foreign key: catalog, schema, table and column for the
 * referenced side and the referring side, the column's place in the key (keySeq), both key names,
 * deferrability and an untyped reference object. Both constructors take the same values in the
 * same order, and the int form narrows keySeq and delegates. Fields are stored as given with no
 * checks, so nulls pass through to the getters unchanged.
 */
package ValvoTo;

/**
 * One column pair of a foreign key: the referenced (primary key) column and the referring one.
 */
public class ForeignKeyInfo {
    private final short keySeq;
    private final String pkCatalog, pkSchema, pkTable, pkColumn, fkCatalog, fkSchema, fkTable, fkColumn, pkName, fkName;
    private final int deferrability;
    /**
     * Kept as the same object passed in and handed back by getReference.
     */
    private final Object reference;

    public ForeignKeyInfo(short keySeq, String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog,
                          String fkSchema, String fkTable, String fkColumn, String pkName, String fkName, int deferrability,
                          Object reference) {
        this.keySeq = keySeq;
        this.pkCatalog = pkCatalog;
        this.pkSchema = pkSchema;
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkCatalog = fkCatalog;
        this.fkSchema = fkSchema;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.pkName = pkName;
        this.fkName = fkName;
        this.deferrability = deferrability;
        this.reference = reference;
    }

    public short getKeySeq() { return keySeq; }
    public String getPkCatalog() { return pkCatalog; }
    public String getPkSchema() { return pkSchema; }
    public String getPkTable() { return pkTable; }
    public String getPkColumn() { return pkColumn; }
    public String getFkCatalog() { return fkCatalog; }
    public String getFkSchema() { return fkSchema; }
    public String getFkTable() { return fkTable; }
    public String getFkColumn() { return fkColumn; }
    public String getPkName() { return pkName; }
    public String getFkName() { return fkName; }
    public int getDeferrability() { return deferrability; }
    public Object getReference() { return reference; }

    public ForeignKeyInfo(int keySeq, String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog,
                          String fkSchema, String fkTable, String fkColumn, String pkName, String fkName, int deferrability,
                          Object reference) {
        // The cast keeps only the low 16 bits, so 70000 becomes 4464 and anything above 32767
        // wraps.
        this((short) keySeq, pkCatalog, pkSchema, pkTable, pkColumn, fkCatalog, fkSchema, fkTable, fkColumn, pkName, fkName,
                deferrability, reference);
    }
}
