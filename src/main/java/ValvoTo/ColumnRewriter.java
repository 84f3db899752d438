package ValvoTo;

/**
 * Replaces the outer query's references to a column of a derived table (unqualified, or qualified
 * by the derived table's alias) by the expression that the derived query selects under that name,
 * as TableRewriter moves it into the outer query. A reference keeps its name as the alias when the
 * expression's own name differs.
 */
final class ColumnRewriter implements ExpressionVisitor {

    private final InsertNode query;
    private final String alias;
    private final TableRewriter tables;

    public ColumnRewriter(PropertyPath derived) {
        this.query = derived.getQuery();
        this.alias = derived.getAlias();
        this.tables = new TableRewriter(derived);
    }

    /** The derived query's select item with the name, ignoring case; null when none has it. */
    private ColumnNode itemNamed(String name) {
        if (query == null || name == null) return null;
        for (ColumnNode c : query.getColumns()) {
            if (OsUtils.namesEqual(name, c.getAlias()) || (!c.isAliased() && OsUtils.namesEqual(name, c.getName()))) return c;
        }
        return null;
    }

    @Override
    public boolean accept(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return true;
        if (!(e instanceof ExpressionColumn)) return false;
        PropertyPath t = ((ExpressionColumn) e).getTable();
        if (t != null && !OsUtils.namesEqual(t.getAlias(), alias)) return false;
        return itemNamed(((ExpressionColumn) e).getName()) != null;
    }

    @Override
    public Expression rewrite(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return ExpressionVisitor.intoValue(this, e);
        ExpressionColumn ref = (ExpressionColumn) e;
        ColumnNode item = itemNamed(ref.getName());
        Expression inner = item instanceof ExpressionColumn && item.hasExpression() ? (Expression) item.getExpression() : (Expression) item.clone();
        if (inner instanceof ColumnNode && !(inner instanceof ExpressionColumn && ((ColumnNode) inner).hasExpression())) {
            ((ColumnNode) inner).setAlias(((ColumnNode) inner).getName());
        }
        Expression moved = (Expression) ConditionUtil.rewriteTree(inner, parent, tables);
        String name = ref.isAliased() ? ref.getAlias() : ref.getName();
        if (moved instanceof ExpressionColumn && !((ExpressionColumn) moved).hasExpression()) {
            ExpressionColumn c = (ExpressionColumn) moved;
            return OsUtils.namesEqual(c.getName(), name) ? c : new ExpressionColumn(c.getTable(), c.getName(), name);
        }
        if (parent != null) return moved;
        return new ExpressionColumn(null, moved.toString(), name, moved);
    }
}
