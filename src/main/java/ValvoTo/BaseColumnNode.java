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
    public String getNameText() { return getName(); }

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
            if (c.getTable() == null) c.setTable(getTable());
            return c;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the names QueryPlanner calls ----

    private int resultIndex = -1;
    private ColumnInfo3 resultInfo;
    private boolean distinctExtra;

    /** The column's table; a table without names for a column that has none (a constant). */
    public TableRef getTableOrBlank() { return getTable() == null ? new TableRef((String) null) : getTableRef(); }

    public String j() { return getAlias(); }

    /** The select item the column stands for; null for columns made by the planner. */
    public Expression getSelectItem() { return null; }

    /** Appends the column's SQL. */
    public StringBuilder appendSql(StringBuilder sb) throws Exception { return sb.append(translate(null).getSql()); }

    /** Binds the column to its position in the server's rows and to that column's metadata. */
    public void bindResult(int index, ColumnInfo3 info) {
        this.resultIndex = index;
        this.resultInfo = info;
    }

    public ColumnInfo3 getResultInfo() { return resultInfo; }

    /** Marks a column that DISTINCT needs besides the selected ones. */
    public void setDistinctExtra(boolean extra) { this.distinctExtra = extra; }

    /** The value is computed by the engine, not read from a table. */
    public boolean isComputedByEngine() { return isDerived() || isConstant(); }

    /** The column reads a table and still needs its metadata bound. */
    public boolean needsMetadata() { return !isConstant() && resultInfo == null; }

    public boolean isSelectItem() { return getClause() == CLAUSE_SELECT && getParentNode() != null; }

    @Override
    public BaseColumnNode copy() { return (BaseColumnNode) clone(); }

    private ColumnResolver2.ColumnMap.ColumnGroup group;

    /** The group of the resolver's column map that holds this column. */
    public ColumnResolver2.ColumnMap.ColumnGroup getGroup() { return group; }

    /** A copy of the column registered in a group for the clause it was resolved in. */
    public BaseColumnNode bindTo(int clause, ColumnResolver2.ColumnMap.ColumnGroup group) {
        BaseColumnNode bound = copy();
        bound.setSourceClause(clause);
        bound.group = group;
        return bound;
    }
}
