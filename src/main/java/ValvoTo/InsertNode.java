package ValvoTo;

/**
 * Base of the query nodes (SELECT and UNION): what a nested query, a subquery and a statement's
 * source query have in common.
 */
public abstract class InsertNode extends SelectStatement implements Plan, SubquerySource {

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

    /** The query itself, as the node holding a nested query. */
    public SelectStatement getStatement() { return this; }

    public AbstractRowProcessor getHaving() { return null; }

    public void setHaving(AbstractRowProcessor having) { }

    /** The WHERE condition; SelectStatement2 keeps it in its own field. */
    public AbstractRowProcessor getWhereCondition() { return filter; }

    public void setWhereCondition(AbstractRowProcessor where) { filter = where; }

    @Override
    public AbstractRowProcessor getFilter() { return getWhereCondition(); }

    @Override
    public void setFilter(AbstractRowProcessor where) { setWhereCondition(where); }

    /** Walks this query with the visitor, which runs its rewriter on each nested query. */
    public void setVisitor(QueryVisitor visitor) throws Exception { accept(visitor); }

    public void setContext(QueryVisitor visitor) throws Exception { accept(visitor); }

    /** The dialect the query was built for. */
    public DialectDef getContext() { return database; }

    /** True when the select list holds a * or t.*. */
    public boolean hasWildcard() {
        for (ColumnNode c : getColumns()) if (c instanceof StarColumnRef || c.isWildcard()) return true;
        return false;
    }

    public boolean isDistinct() { return false; }

    public void setDistinct(boolean distinct) { }

    public NodeList<Expression> getGroupBy() { return new NodeList<Expression>(); }

    public void setGroupBy(NodeList<Expression> groupBy, boolean groupByAll) { }

    /** GROUP BY as items (MySQL allows GROUP BY x DESC); a new list, written back by setGroupItems. */
    public NodeList<OrderItem> getGroupItems() {
        NodeList<OrderItem> items = new NodeList<OrderItem>();
        NodeList<Expression> g = getGroupBy();
        if (g != null) for (Expression e : g) items.add(new OrderItem(e, false));
        return items;
    }

    public void setGroupItems(NodeList<OrderItem> items) {
        NodeList<Expression> g = new NodeList<Expression>();
        if (items != null) for (OrderItem o : items) g.add(o.getExpression());
        setGroupBy(g, isGroupByAll());
    }

    public boolean isGroupByAll() { return false; }

    public NodeList<OrderItem> getOrderBy() { return new NodeList<OrderItem>(); }

    /** The ORDER BY expressions; their directions are getSortFlags(). A new list. */
    public NodeList<SqlExpr> getOrderItems() {
        NodeList<SqlExpr> items = new NodeList<SqlExpr>();
        NodeList<OrderItem> o = getOrderBy();
        if (o != null) for (OrderItem i : o) items.add(i.getExpression());
        return items;
    }

    /** Sets ORDER BY from expressions and DESC flags; an expression without a flag sorts ascending. */
    public void setOrderItems(NodeList<SqlExpr> items, boolean[] descending) {
        NodeList<OrderItem> o = new NodeList<OrderItem>();
        for (int i = 0; items != null && i < items.size(); i++) {
            o.add(new OrderItem((Expression) items.get(i), descending != null && i < descending.length && descending[i]));
        }
        setOrderBy(o);
    }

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

    /** OFFSET ... FETCH paging of the rows, for databases that page that way; null when none was set. */
    protected PagingClause paging;

    public void setPaging(PagingClause paging) {
        this.paging = paging;
        setLimit(paging == null ? null : paging.getLimit());
        setOffset(paging == null ? null : paging.getOffset());
    }



    public void setSelectExpressions(NodeList<Expression> columns) {
        NodeList<ColumnNode> list = new NodeList<ColumnNode>();
        for (Expression e : columns) list.add((ColumnNode) e);
        setColumns(list);
    }
}
