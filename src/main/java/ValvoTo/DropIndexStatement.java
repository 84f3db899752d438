/*
 * Holds a DROP INDEX statement whose index name is kept here, on top of the state of the inherited
 * statement.
 */
package ValvoTo;

/**
 * DROP INDEX name ON table: the table is the parent.
 */
public class DropIndexStatement extends SelectStatement {

    private String indexName;

    public DropIndexStatement(DialectDef dialect) { super(dialect); }

    public String getIndexName() { return indexName; }

    public void setIndexName(String indexName) { this.indexName = indexName; }

    @Override
    public Object clone() {
        DropIndexStatement s = new DropIndexStatement(database);
        s.copyFrom(this);
        // The index name is set by hand because this class does not override copyFrom, so the
        // inherited copy leaves it out.
        s.indexName = indexName;
        return s;
    }
}
