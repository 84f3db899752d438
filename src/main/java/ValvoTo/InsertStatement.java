/*
 * Holds the parsed parts of an INSERT, or of a REPLACE when the replace flag is set: the target
 * columns, the VALUES rows, an optional source query and the ON DUPLICATE KEY UPDATE assignments.
 * The target table is kept in the inherited parent field. accept walks these parts in statement
 * order for a visitor. clone builds a fresh statement on the same dialect and fills it through
 * copyFrom, which rebuilds the lists and clones the source query.
 */
package ValvoTo;

/**
 * INSERT [IGNORE] INTO table [(columns)] VALUES (...), (...) | SELECT ... [ON DUPLICATE KEY UPDATE ...].
 */
public class InsertStatement extends SelectStatement {

    /**
     * Starts empty, not null, and accept and copyFrom iterate it directly, so setColumns must not
     * be given null.
     */
    private NodeList<ColumnNode> columns = new NodeList<ColumnNode>();
    /**
     * Holds one inner list per VALUES row; accept skips a null entry inside a row.
     */
    private NodeList<NodeList<Expression>> values = new NodeList<NodeList<Expression>>();
    private InsertNode select;
    private NodeList<ColumnNode> onDuplicate = new NodeList<ColumnNode>();
    private boolean ignore;
    private boolean replace;

    public InsertStatement(DialectDef dialect) { super(dialect); }

    @Override
    public NodeList<ColumnNode> getColumns() { return columns; }

    @Override
    public void setColumns(NodeList<ColumnNode> columns) { this.columns = columns; }

    /** The rows of the VALUES clause. */
    public NodeList<NodeList<Expression>> getValues() { return values; }

    /**
     * Returns the same field as getTableQuery.
     */
    public InsertNode getSelect() { return select; }

    /** The query an INSERT ... SELECT reads from, or null. */
    public InsertNode getTableQuery() { return select; }

    public void setSelect(InsertNode select) { this.select = select; }

    /** Assignments of ON DUPLICATE KEY UPDATE. */
    public NodeList<ColumnNode> getOnDuplicate() { return onDuplicate; }

    public boolean isIgnore() { return ignore; }

    public void setIgnore(boolean ignore) { this.ignore = ignore; }

    /** True for REPLACE INTO. */
    public boolean isReplace() { return replace; }

    public void setReplace(boolean replace) { this.replace = replace; }

    public TableRef getTableRef() { return TableRef.of(parent); }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        // The statement itself is visited first, then the table, columns, row values, source query
        // and update assignments, in that order.
        visitor.visitNode(this);
        if (parent != null) parent.accept(visitor);
        for (ColumnNode c : columns) c.accept(visitor);
        for (NodeList<Expression> row : values) for (Expression e : row) if (e != null) e.handle(visitor);
        if (select != null) select.accept(visitor);
        for (ColumnNode c : onDuplicate) c.accept(visitor);
    }

    @Override
    public Object clone() {
        // database is the inherited dialect that was handed to the constructor, so the copy keeps
        // the same dialect.
        InsertStatement s = new InsertStatement(database);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode src) {
        // Inherited state is copied first; the cast below assumes src is an InsertStatement and
        // throws ClassCastException otherwise.
        super.copyFrom(src);
        InsertStatement o = (InsertStatement) src;
        columns = StatementNodes.copyColumns(o.columns);
        // A new outer list is built here, so adding or removing rows on the copy leaves the
        // source's row list untouched.
        values = new NodeList<NodeList<Expression>>();
        for (NodeList<Expression> row : o.values) values.add(StatementNodes.copyExpressions(row));
        select = o.select == null ? null : (InsertNode) o.select.clone();
        onDuplicate = StatementNodes.copyColumns(o.onDuplicate);
        ignore = o.ignore;
        replace = o.replace;
    }
}
