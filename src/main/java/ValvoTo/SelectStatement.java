/*
 * Holds a statement's column list and WHERE filter beside the parent path of SqlNode. accept
 * visits the node, then each column, then the parent, then the filter, in that order, and clone
 * copies through copyFrom.
 */
package ValvoTo;

/**
 * Base of every statement node: a target table (the parent path), a column list and a WHERE
 * filter. The query nodes (InsertNode and below) and the data statements extend it.
 */
public class SelectStatement extends SqlNode {

    protected NodeList<ColumnNode> columns;
    protected AbstractRowProcessor filter;

    public SelectStatement(DialectDef dialect) {
        super(dialect);
    }

    public SelectStatement() {
        super(null);
    }

    @Override
    public NodeList<ColumnNode> getColumns() {
        // The list is created on the first call, so callers never get null; accept reads the field
        // directly, so a visit creates no list.
        if (columns == null) columns = new NodeList<ColumnNode>();
        return columns;
    }

    @Override
    public void setColumns(NodeList<ColumnNode> columns) { this.columns = columns; }

    /** The WHERE condition, or null. */
    @Override
    public AbstractRowProcessor getFilter() { return filter; }

    @Override
    public void setFilter(AbstractRowProcessor filter) { this.filter = filter; }

    public AbstractRowProcessor getWhere() { return getFilter(); }

    public void setWhere(AbstractRowProcessor where) { setFilter(where); }

    public void setTable(PropertyPath table) { setParent(table); }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
        if (columns != null) for (ColumnNode c : columns) c.accept(visitor);
        if (getParent() != null) getParent().accept(visitor);
        if (filter != null) filter.handle(visitor);
    }

    @Override
    public Object clone() {
        SelectStatement s = new SelectStatement(null);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        if (src instanceof SelectStatement) {
            SelectStatement o = (SelectStatement) src;
            columns = o.columns == null ? null : new NodeList<ColumnNode>(o.columns);
            // The copy gets its own clone of the filter object rather than sharing the source's.
            filter = o.filter == null ? null : (AbstractRowProcessor) o.filter.clone();
        }
    }

    protected void copyFrom(SelectStatement src) {
        // The cast picks the SqlNode overload, which dispatches to the override above; without it
        // this call would select itself and recurse without end.
        copyFrom((SqlNode) src);
    }
}
