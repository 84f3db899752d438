package ValvoTo;

/**
 * Base of the query nodes (SELECT and UNION): what a nested query, a subquery and a statement's
 * source query have in common.
 */
public abstract class InsertNode extends SqlNode {

    protected int schemaOptions;
    protected NodeList<ColumnRef> columnRefs;
    protected PropertyPath table;
    protected String tableName;
    protected Expression max;
    protected Expression offset;
    protected boolean sensitive;
    protected NodeList<PropertyPath> additionalTables;
    protected String alias;

    protected InsertNode(DialectDef dialect) {
        super(dialect);
    }

    public DialectDef getDialect() { return database; }

    public AbstractRowProcessor getHaving() { return null; }

    public void setHaving(AbstractRowProcessor having) { }

    public AbstractRowProcessor getWhere() { return null; }

    public boolean isDistinct() { return false; }

    public void setDistinct(boolean distinct) { }

    public NodeList<Expression> getGroupBy() { return new NodeList<Expression>(); }

    public NodeList<Expression> getGroupItems() { return getGroupBy(); }

    public boolean isGroupByAll() { return false; }

    public NodeList<OrderItem> getOrderBy() { return new NodeList<OrderItem>(); }

    public NodeList<OrderItem> getOrderItems() { return getOrderBy(); }

    public void setOrderBy(NodeList<OrderItem> orderBy) { }

    /** The DESC flag of each ORDER BY item. */
    public boolean[] getSortFlags() {
        NodeList<OrderItem> items = getOrderBy();
        boolean[] flags = new boolean[items == null ? 0 : items.size()];
        for (int i = 0; i < flags.length; i++) flags[i] = items.get(i).isDescending();
        return flags;
    }

    public NodeList<JoinClause> getJoins() { return new NodeList<JoinClause>(); }

    public boolean isAggregate() { return false; }

    /** LIMIT row count, or null. */
    public Expression getLimit() { return max; }

    public void setLimit(SqlExpr limit) { this.max = (Expression) limit; }

    /** LIMIT offset, or null. */
    public Expression getOffset() { return offset; }

    public void setOffset(SqlExpr offset) { this.offset = (Expression) offset; }

    /** The main table source. */
    public PropertyPath getFrom() { return getParent(); }

    public PropertyPath getTarget() { return getParent(); }

    public TableRef getTableRef() { return TableRef.of(getParent()); }

    public String getTableName() { return getParent() == null ? tableName : getParent().getName(); }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public boolean isSensitive() { return sensitive; }

    public NodeList<PropertyPath> getAdditionalTables() { return additionalTables; }

    /** True when a source of this query is itself a query. */
    public boolean hasSubquery() {
        PropertyPath p = getParent();
        return p != null && (p.hasQuery() || (p.hasParent() && p.getParent().hasQuery()));
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        InsertNode o = (InsertNode) src;
        schemaOptions = o.schemaOptions;
        columnRefs = o.columnRefs == null ? null : new NodeList<ColumnRef>(o.columnRefs);
        table = o.table;
        tableName = o.tableName;
        max = o.max == null ? null : (Expression) o.max.clone();
        offset = o.offset == null ? null : (Expression) o.offset.clone();
        sensitive = o.sensitive;
        additionalTables = o.additionalTables == null ? null : new NodeList<PropertyPath>(o.additionalTables);
        alias = o.alias;
    }
}
