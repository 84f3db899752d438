package ValvoTo;

/**
 * Moves the expressions of a derived table into the query around it: when the derived query reads
 * a single table, which the outer query then reads under the derived table's alias, its column
 * references (unqualified or qualified by that table) are qualified by the alias. Queries with
 * joins keep their tables, so their columns stay as they are.
 */
final class TableRewriter implements ExpressionVisitor {

    private final InsertNode query;
    private final String alias;

    public TableRewriter(PropertyPath derived) {
        this.query = derived.getQuery();
        this.alias = derived.getAlias();
    }

    @Override
    public boolean accept(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return true;
        if (!(e instanceof ExpressionColumn || e instanceof StarColumnRef) || ((ColumnNode) e).hasExpression()) return false;
        if (query == null || alias == null || query.getJoins().size() > 0) return false;
        PropertyPath t = ((ColumnNode) e).getTable(), main = query.getParent();
        return t == null || (main != null && (OsUtils.namesEqual(t.getAlias(), main.getAlias()) || OsUtils.namesEqual(t.getAlias(), main.getName())));
    }

    @Override
    public Expression rewrite(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return ExpressionVisitor.intoValue(this, e);
        ColumnNode c = (ColumnNode) e;
        if (c instanceof StarColumnRef) return new StarColumnRef(new TableRef(alias));
        return new ExpressionColumn(new TableRef(alias), c.getName(), c.getAlias());
    }
}
