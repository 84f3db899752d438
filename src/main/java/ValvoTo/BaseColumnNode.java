package ValvoTo;

/**
 * A column as the planner holds it: a select-list column node that also sits in the planner tree,
 * with the clause it came from, its ordinal and the columns that reference it.
 */
public abstract class BaseColumnNode extends ColumnNode implements LeafNode, TableAccess {
    /** The table alias given to columns written without a table. */
    public static final String DEFAULT_ALIAS = "__default__";

    private final Node.State state;
    private int sourceClause;
    private int ordinal = -1;
    private final java.util.List<ColumnNode> references = new java.util.ArrayList<ColumnNode>();

    protected BaseColumnNode(String name, String alias, Node parent) {
        super(name, alias);
        this.state = new Node.State(parent, false);
        state.text = name;
    }

    @Override
    public Node.State state() { return state; }

    @Override
    public String getText() {
        PropertyPath t = getTable();
        return t != null && t.getAlias() != null && !DEFAULT_ALIAS.equals(t.getAlias()) ? t.getAlias() + "." + getName() : getName();
    }

    @Override
    public String k() { return getTable() == null ? null : getTable().getAlias(); }

    @Override
    public String C() { return getName(); }

    @Override
    public boolean isConstant() { return getConstant() != null; }

    @Override
    public boolean isAggregate() { return false; }

    public int getSourceClause() { return sourceClause; }

    public void setSourceClause(int clause) { this.sourceClause = clause; }

    public int getOrdinal() { return ordinal; }

    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }

    public void addReference(ColumnNode column) { references.add(column); }

    public java.util.List<ColumnNode> getReferences() { return references; }

    /** True when the column reads a table of an outer query. */
    public boolean isOuterReference() { return this instanceof DetachedColumn; }

    public boolean isColumnRef() { return !isConstant(); }

    /** Binds the column to the source metadata it reads; plain columns need nothing. */
    public void bindMetadata(MetadataSource plan) throws Exception {
    }

    /** The column as SQL for the server. */
    public TranslatedNode translate(Listener listener) throws Exception {
        if (isConstant()) return new TranslatedNode(this, DatabaseProvider.createDefault().toSql(this));
        PropertyPath t = getTable();
        String sql = (t != null && t.getAlias() != null && !DEFAULT_ALIAS.equals(t.getAlias()) ? "`" + t.getAlias() + "`." : "") + "`" + getName() + "`";
        return new TranslatedNode(this, sql);
    }

    protected abstract BaseColumnNode copyExpr() throws Exception;

    @Override
    public Object clone() {
        try {
            BaseColumnNode c = copyExpr();
            c.setClause(getClause());
            c.setOrdinal(ordinal);
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
