/*
 * Holds a parsed DELETE: the target table in the inherited parent field, the WHERE filter and an
 * optional LIMIT. getFilter, setFilter, getWhere and setWhere all act on one field, and
 * applyFilter combines a further condition with it.
 */
package ValvoTo;

/**
 * DELETE FROM table [WHERE ...] [LIMIT n].
 */
public class DeleteStatement extends SelectStatement {

    private AbstractRowProcessor where;
    private Expression limit;

    public DeleteStatement(DialectDef dialect) { super(dialect); }

    @Override
    public AbstractRowProcessor getFilter() { return where; }

    @Override
    public void setFilter(AbstractRowProcessor filter) { this.where = filter; }

    public AbstractRowProcessor getWhere() { return where; }

    public void setWhere(AbstractRowProcessor where) { this.where = where; }

    @Override
    public void applyFilter(AbstractRowProcessor filter) { where = StatementNodes.and(where, filter); }

    public Expression getLimit() { return limit; }

    public void setLimit(Expression limit) { this.limit = limit; }

    public PropertyPath getTable() { return parent; }

    public TableRef getTableRef() { return TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    /** SELECT * FROM the table with the same WHERE: the rows the statement deletes. */
    public SelectQuery getSourceQuery() {
        NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
        cols.add(new StarColumnRef());
        // The WHERE is cloned so the query can be rewritten without changing this statement, and
        // the LIMIT is not carried over.
        return new SelectQuery(cols, where == null ? null : (AbstractRowProcessor) where.clone(), null, null, null, false,
                parent, null, false, null, null, false, database);
    }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        // Visits the statement itself, then its table, then its WHERE.
        visitor.visitNode(this);
        if (parent != null) parent.accept(visitor);
        if (where != null) where.handle(visitor);
    }

    @Override
    public Object clone() {
        DeleteStatement s = new DeleteStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        super.copyFrom(src);
        // The WHERE and LIMIT are deep-copied so the clone and the original can be edited
        // independently.
        DeleteStatement o = (DeleteStatement) src;
        where = o.where == null ? null : (AbstractRowProcessor) o.where.clone();
        limit = o.limit == null ? null : (Expression) o.limit.clone();
    }
}
