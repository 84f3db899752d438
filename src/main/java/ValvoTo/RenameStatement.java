/*
 * Holds a RENAME TABLE statement: the old table is the inherited parent and the new name is a
 * path. The action is either set explicitly or built on demand from the new name.
 */
package ValvoTo;

/**
 * RENAME TABLE old TO new.
 */
public class RenameStatement extends SelectStatement {

    private PropertyPath newName;
    private AlterAction action;

    public RenameStatement(DialectDef dialect) { super(dialect); }

    public TableRef getTable() { return parent == null ? null : TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    public PropertyPath getNewName() { return newName; }

    public void setNewName(PropertyPath newName) { this.newName = newName; }

    public String getName() { return newName == null ? null : newName.getName(); }

    /** What the statement does to the table: a RenameSource to the new name unless another action was set. */
    public AlterAction getAction() {
        // An explicit action takes precedence; otherwise a new RenameSource is built on each call,
        // so a later setNewName shows up in the next result.
        return action != null ? action : newName == null ? null : new RenameSource(TableRef.of(newName));
    }

    public void setAction(AlterAction action) {
        this.action = action;
        // A RenameSource action also sets newName from its target, which keeps getName in step
        // with it; other actions leave newName as it was.
        if (action instanceof RenameSource) newName = ((RenameSource) action).getTarget();
    }

    public AlterAction getOperation() { return getAction(); }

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
        // The superclass copies the shared state first; newName and action are then shared by
        // reference with the source, not cloned.
        super.copyFrom(src);
        newName = ((RenameStatement) src).newName;
        action = ((RenameStatement) src).action;
    }

    /** The table renamed: the same as setTable. */
    public void setOldName(PropertyPath oldName) { setTable(oldName); }
}
