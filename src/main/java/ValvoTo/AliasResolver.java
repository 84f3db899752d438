package ValvoTo;

/**
 * Refers to tables by alias alone: a column reference qualified by a schema or catalog as well
 * (db.t.col) is requalified by the table's alias or name only (t.col), the way a source is named
 * once the FROM clause gives it that alias.
 */
final class AliasResolver implements ExpressionVisitor {

    @Override
    public boolean accept(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return true;
        if (!(e instanceof ExpressionColumn || e instanceof StarColumnRef) || ((ColumnNode) e).hasExpression()) return false;
        PropertyPath t = ((ColumnNode) e).getTable();
        return t != null && (t.getSchema() != null || t.getTable() != null);
    }

    @Override
    public Expression rewrite(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return ExpressionVisitor.intoValue(this, e);
        ColumnNode c = (ColumnNode) e;
        PropertyPath t = c.getTable();
        TableRef alias = new TableRef(t.getAlias() != null ? t.getAlias() : t.getName());
        if (c instanceof StarColumnRef) return new StarColumnRef(alias);
        return new ExpressionColumn(alias, c.getName(), c.getAlias());
    }
}
