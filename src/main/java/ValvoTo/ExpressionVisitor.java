package ValvoTo;

/**
 * Callback of ConditionUtil.rewriteTree: accept picks the nodes to replace, rewrite (or
 * resolveColumn, each defaults to the other) builds the replacement. The parent is null at the
 * top of the tree.
 */
interface ExpressionVisitor {

    boolean accept(Expression expression, Expression parent);

    default Expression rewrite(Expression expression, Expression parent) {
        return resolveColumn(expression, parent);
    }

    default Expression resolveColumn(Expression expression, Expression parent) {
        return rewrite(expression, parent);
    }

    default boolean matches(SqlExpr expression, SqlExpr parent) {
        return expression instanceof Expression && accept((Expression) expression, parent instanceof Expression ? (Expression) parent : null);
    }

    /** True for a select item that computes a value (expr AS name), whose expression the visitor goes into. */
    static boolean isComputed(Expression e) {
        return e instanceof ExpressionColumn && ((ExpressionColumn) e).getExpression() != null;
    }

    /** The computed item with its expression rewritten by the visitor; the item itself when nothing changed. */
    static Expression intoValue(ExpressionVisitor visitor, Expression item) {
        ExpressionColumn c = (ExpressionColumn) item;
        Expression v = c.getExpression();
        Expression r = (Expression) ConditionUtil.rewriteTree(v, c, visitor);
        if (r == v) return item;
        ExpressionColumn copy = (ExpressionColumn) c.clone();
        copy.setValue(r);
        return copy;
    }

    default SqlExpr replace(SqlExpr expression, SqlExpr parent) {
        return rewrite((Expression) expression, parent instanceof Expression ? (Expression) parent : null);
    }
}
