package ValvoTo;

/**
 * RENAME TABLE old TO new.
 */
public class RenameStatement extends SelectStatement {

    private PropertyPath newName;

    public RenameStatement(DialectDef dialect) { super(dialect); }

    public PropertyPath getTable() { return parent; }

    public void setTable(PropertyPath table) { this.parent = table; }

    public PropertyPath getNewName() { return newName; }

    public void setNewName(PropertyPath newName) { this.newName = newName; }

    public String getName() { return newName == null ? null : newName.getName(); }

    public String getAction() { return "RENAME"; }

    public String getOperation() { return "RENAME TABLE"; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
    }

    @Override
    public Object clone() {
        RenameStatement s = new RenameStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        newName = ((RenameStatement) src).newName;
    }
}
