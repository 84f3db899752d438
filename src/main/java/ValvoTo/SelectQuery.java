/*
 * Wraps the SelectStatement2 base in the names the rest of the code uses. getTables, getSources
 * and setTables all go to the base's selected-columns list, the select-list accessors go to its
 * columns, and WHERE goes to its where condition. It adds a parameter list and a parenthesized
 * flag, which clone and copyFrom carry over to a copy.
 */
package ValvoTo;

/**
 * A SELECT statement as the parser builds it. CALL and EXEC are read as SELECT * FROM proc(args)
 * with the keyword kept in getNames().
 */
public class SelectQuery extends SelectStatement2 implements PlanNode {

    /**
     * Null until setParameters or copyFrom sets it, so getParameters may return null.
     */
    private NodeList<ParameterEntry> parameters;
    private boolean parenthesized;

    public SelectQuery(DialectDef dialect) {
        super(dialect);
    }

    public SelectQuery(NodeList<ColumnNode> cols, AbstractRowProcessor where, AbstractRowProcessor having, NodeList<OrderItem> orderBy,
                       NodeList<Expression> groupBy, boolean groupByAll, PropertyPath from, NodeList<ColumnRef> colrefs,
                       boolean distinct, Expression limit, Expression offset, boolean sensitive, DialectDef dialect) {
        // Null ORDER BY and GROUP BY lists are replaced by empty ones, so the base always receives
        // lists; the tables constructor below does the same.
        super(cols, where, having, orderBy == null ? new NodeList<OrderItem>() : orderBy, groupBy == null ? new NodeList<Expression>() : groupBy,
                groupByAll, from, colrefs, distinct, limit, offset, sensitive, dialect);
        // With no FROM table, the list that getTables and getSources return is emptied, so a
        // FROM-less SELECT such as SELECT 1 reports no tables.
        if (from == null) getSelectedColumns().clear();
    }

    public SelectQuery(NodeList<ColumnNode> cols, AbstractRowProcessor where, AbstractRowProcessor having, NodeList<OrderItem> orderBy,
                       NodeList<Expression> groupBy, boolean groupByAll, NodeList<PropertyPath> tables, NodeList<ColumnRef> colrefs,
                       boolean distinct, Expression limit, Expression offset, boolean sensitive, DialectDef dialect) {
        super(cols, where, having, orderBy == null ? new NodeList<OrderItem>() : orderBy, groupBy == null ? new NodeList<Expression>() : groupBy,
                groupByAll, tables, colrefs, distinct, limit, offset, sensitive, dialect);
    }

    public NodeList<PropertyPath> getSources() { return getSelectedColumns(); }

    public NodeList<PropertyPath> getTables() { return getSelectedColumns(); }

    public void setTables(NodeList<PropertyPath> tables) { setSelectedColumns(tables); }

    public NodeList<ColumnNode> getSelectList() { return getColumns(); }

    public NodeList<ColumnNode> getSelectItems() { return getColumns(); }

    public void setSelectList(NodeList<ColumnNode> columns) { setColumns(columns); }

    @Override
    public AbstractRowProcessor getWhere() { return getWhereCondition(); }

    public void setWhere(AbstractRowProcessor where) { setWhereCondition(where); }

    public PropertyPath getMainTable() { return getParent(); }

    /** The main table of the FROM clause, or the table function it calls. */
    @Override
    public PropertyPath getSource() { return getParent(); }

    /** True when the select list has an unqualified *. */
    @Override
    public boolean isSelectAll() {
        // Only a star with no table qualifier counts: for SELECT t.*, a the loop finds none and
        // returns false, while for SELECT * it returns true.
        for (ColumnNode c : getColumns()) if (c.isWildcard() && c.getTable() == null) return true;
        return false;
    }

    public void setTable(PropertyPath table) { setParent(table); }

    /**
     * TOP and LIMIT are read from the one limit expression.
     */
    public Expression getTop() { return getLimit(); }

    /** True when the query was written in parentheses inside a UNION. */
    public boolean isParenthesized() { return parenthesized; }

    public void setParenthesized(boolean p) { parenthesized = p; }

    public NodeList<ParameterEntry> getParameters() { return parameters; }

    public void setParameters(NodeList<ParameterEntry> parameters) { this.parameters = parameters; }

    @Override
    public Object clone() {
        // Builds the copy with a null dialect and lets copyFrom bring the state over.
        SelectQuery q = new SelectQuery(null);
        q.copyFrom(this);
        return q;
    }

    @Override
    protected void copyFrom(SqlNode source) {
        super.copyFrom(source);
        // A source of another node type gets only the base fields, and parameters and
        // parenthesized keep their defaults (null and false). The parameter list becomes a new
        // NodeList rather than the source's own list object.
        if (source instanceof SelectQuery) {
            NodeList<ParameterEntry> p = ((SelectQuery) source).parameters;
            parameters = p == null ? null : new NodeList<ParameterEntry>(p);
            parenthesized = ((SelectQuery) source).parenthesized;
        }
    }


    /**
     * Gives the WHERE condition through getWhere, so PlanNode callers see the same filter as
     * getWhere.
     */
    @Override
    public AbstractRowProcessor getCondition() { return getWhere(); }
}
