/*
 * Holds a DROP TABLE statement, with the table in the inherited parent field and the IF EXISTS
 * flag here; clone and copyFrom carry the flag into copies.
 */
package ValvoTo;

/**
 * DROP [TEMPORARY] TABLE [IF EXISTS] name.
 */
public class DropTableStatement extends SelectStatement {

    private boolean ifExists;

    public DropTableStatement(DialectDef dialect) { super(dialect); }

    public boolean isIfExists() { return ifExists; }

    public void setIfExists(boolean ifExists) { this.ifExists = ifExists; }

    /**
     * Wraps whatever setTable stored in parent, so the two methods work as a pair over the same
     * field.
     */
    public TableRef getTableRef() { return TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
    }

    @Override
    public Object clone() {
        DropTableStatement s = new DropTableStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        // The cast requires src to be a DropTableStatement; clone always passes one, so the flag
        // travels with the inherited state.
        ifExists = ((DropTableStatement) src).ifExists;
    }
}
