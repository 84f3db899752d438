/*
 * Holds an UPDATE as a SelectStatement whose column list is its SET assignments and whose filter
 * is its WHERE condition, so code written for selects reads and narrows it through getColumns,
 * getFilter and applyFilter. The target table lives in the inherited parent field, set by setTable
 * and read back as a TableRef. clone builds a fresh statement, and copyFrom copies assignments,
 * condition, order items and limit.
 */
package ValvoTo;

/**
 * UPDATE table SET col = value, ... [WHERE ...] [ORDER BY ...] [LIMIT n]. Each assignment is an
 * ExpressionColumn that carries its value.
 */
public class UpdateStatement extends SelectStatement {

    /**
     * Returned by getColumns, so whatever treats the select list treats the SET pairs.
     */
    private NodeList<ColumnNode> assignments = new NodeList<ColumnNode>();
    private AbstractRowProcessor where;
    private NodeList<OrderItem> orderBy = new NodeList<OrderItem>();
    private Expression limit;

    public UpdateStatement(DialectDef dialect) { super(dialect); }

    @Override
    public NodeList<ColumnNode> getColumns() { return assignments; }

    @Override
    public void setColumns(NodeList<ColumnNode> columns) { this.assignments = columns; }

    @Override
    public AbstractRowProcessor getFilter() { return where; }

    @Override
    public void setFilter(AbstractRowProcessor filter) { this.where = filter; }

    public AbstractRowProcessor getWhere() { return where; }

    public void setWhere(AbstractRowProcessor where) { this.where = where; }

    /** ANDs the filter with the WHERE condition. */
    @Override
    public void applyFilter(AbstractRowProcessor filter) { where = StatementNodes.and(where, filter); }

    public NodeList<OrderItem> getOrderBy() { return orderBy; }

    public Expression getLimit() { return limit; }

    public void setLimit(Expression limit) { this.limit = limit; }

    public TableRef getTableRef() { return TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        // The statement goes to the visitor first, then the target table, each assignment and the
        // WHERE condition; ORDER BY and LIMIT are not walked.
        visitor.visitNode(this);
        if (parent != null) parent.accept(visitor);
        for (ColumnNode c : assignments) c.accept(visitor);
        if (where != null) where.handle(visitor);
    }

    @Override
    public Object clone() {
        UpdateStatement s = new UpdateStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        UpdateStatement o = (UpdateStatement) src;
        // Each part is cloned so that edits to the copy leave the source statement untouched.
        assignments = StatementNodes.copyColumns(o.assignments);
        where = o.where == null ? null : (AbstractRowProcessor) o.where.clone();
        orderBy = new NodeList<OrderItem>();
        for (OrderItem i : o.orderBy) orderBy.add((OrderItem) i.clone());
        limit = o.limit == null ? null : (Expression) o.limit.clone();
    }
}
