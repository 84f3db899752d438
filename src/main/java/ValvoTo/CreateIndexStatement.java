package ValvoTo;

/**
 * CREATE [UNIQUE] INDEX name ON table (columns): the table is the parent, the indexed columns the
 * statement's columns.
 */
public class CreateIndexStatement extends SelectStatement {

    private String indexName;
    private boolean unique;

    public CreateIndexStatement(DialectDef dialect) { super(dialect); }

    public String getIndexName() { return indexName; }

    public void setIndexName(String indexName) { this.indexName = indexName; }

    public boolean isUnique() { return unique; }

    public void setUnique(boolean unique) { this.unique = unique; }

    @Override
    public Object clone() {
        CreateIndexStatement s = new CreateIndexStatement(database);
        s.copyFrom(this);
        s.indexName = indexName;
        s.unique = unique;
        return s;
    }
}
