package ValvoTo;

/**
 * ALTER TABLE name followed by its action, kept as text (the clause), and the column definitions
 * it adds or changes.
 */
public class AlterStatement extends SelectStatement {

    private Object clause;
    private boolean online;
    private NodeList<ChangeFilter> columnDefs = new NodeList<ChangeFilter>();

    public AlterStatement(DialectDef dialect) { super(dialect); }

    public AlterStatement(boolean online, Object clause) {
        super(null);
        this.online = online;
        this.clause = clause;
    }

    /** The action: its text, or an action object such as RenameTableClause. */
    public Object getClause() { return clause; }

    public void setClause(Object clause) { this.clause = clause; }

    public boolean isOnline() { return online; }

    public NodeList<ChangeFilter> getColumnDefs() { return columnDefs; }

    public String getTableName() { return parent == null ? null : parent.getName(); }

    public TableRef getTableRef() { return TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
    }

    @Override
    public Object clone() {
        AlterStatement s = new AlterStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        AlterStatement o = (AlterStatement) src;
        clause = o.clause;
        online = o.online;
        columnDefs = new NodeList<ChangeFilter>();
        for (ChangeFilter c : o.columnDefs) columnDefs.add((ChangeFilter) c.clone());
    }

    /** The action of the statement: a column spec or a rename, written as its text. */
    public void addAlteration(Object action) { this.clause = action; }

    public void setRename(RenameTableClause rename) { this.clause = rename; }
}
