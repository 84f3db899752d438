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

    default SqlExpr replace(SqlExpr expression, SqlExpr parent) {
        return rewrite((Expression) expression, parent instanceof Expression ? (Expression) parent : null);
    }
}
