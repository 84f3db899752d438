package ValvoTo;

/** A column of a table source in the planner tree; its table is set once it is resolved. */
public class ColumnReferenceNode extends BaseColumnNode implements TableBoundColumn {
    private final ColumnExpression item;

    public ColumnReferenceNode(ColumnExpression item, Node parent, PropertyPath table) {
        super(item.getName(), item.getAlias(), parent);
        this.item = item;
        setTable(table);
    }

    public ColumnExpression getItem() { return item; }

    @Override
    public boolean isUnresolved() { return getTable() == null; }

    @Override
    public boolean isColumnRef() { return item instanceof ColumnRef; }

    @Override
    public boolean isWildcard() { return "*".equals(getName()); }

    @Override
    protected BaseColumnNode copyExpr() throws Exception {
        return new ColumnReferenceNode(item, null, getTable());
    }

    /** A statement parameter (?, @name, :name) is not read from a table either. */
    @Override
    public boolean isComputedByEngine() {
        String n = getName();
        return super.isComputedByEngine() || n != null && (n.equals("?") || n.startsWith("@") || n.startsWith(":"));
    }

    @Override
    public Expression getSelectItem() { return item instanceof Expression ? (Expression) item : null; }
}
