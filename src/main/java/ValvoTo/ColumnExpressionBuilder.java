package ValvoTo;

/**
 * Builds a select item from an expression and an alias: withAlias(name, true) writes the alias
 * (expr AS name); with false the item only answers to the name, as in GROUP BY and ORDER BY.
 */
final class ColumnExpressionBuilder {

    private SqlExpr column;
    private String alias;
    private boolean visible;

    public ColumnExpressionBuilder withColumn(SqlExpr column) {
        this.column = column;
        return this;
    }

    public ColumnExpressionBuilder withAlias(String alias, boolean visible) {
        this.alias = alias;
        this.visible = visible;
        return this;
    }

    public ColumnNode build() {
        ColumnNode c = (ColumnNode) ((Expression) column).clone();
        if (alias == null) return c;
        if (c instanceof ExpressionColumn && !c.hasExpression()) {
            return new ExpressionColumn(c.getTable(), c.getName(), visible ? alias : c.getName());
        }
        if (c instanceof ExpressionColumn) {
            return new ExpressionColumn(null, visible ? c.getName() : alias, alias, (Expression) c.getExpression());
        }
        c.setAlias(visible ? alias : null);
        return c;
    }
}
