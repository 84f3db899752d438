package ValvoTo;

/**
 * Rebinds column references to a table source: forPath gives the ConditionUtil.rewriteTree
 * callback that qualifies a column by the source's alias when it is unqualified or qualified by
 * that alias, or by the alias it had before SemiJoinNormalizer told two equal aliases apart (t for
 * t1 and t2).
 */
final class PathRewriter {

    public ExpressionVisitor forPath(PropertyPath path) {
        final String alias = path.getAlias() != null ? path.getAlias() : path.getName();
        final String before = alias != null && alias.matches(".*[12]") ? alias.substring(0, alias.length() - 1) : null;
        return new ExpressionVisitor() {
            public boolean accept(Expression e, Expression parent) {
                if (ExpressionVisitor.isComputed(e)) return true;
                if (!(e instanceof ColumnNode) || e instanceof FunctionCall || e instanceof SubqueryExpression) return false;
                ColumnNode c = (ColumnNode) e;
                if (c.getConstantValue() != null || (c instanceof ExpressionColumn && c.hasExpression())) return false;
                PropertyPath t = c.getTable();
                if (t == null) return true;
                String q = t.getAlias() != null ? t.getAlias() : t.getName();
                return !OsUtils.namesEqual(q, alias) && (OsUtils.namesEqual(q, before));
            }

            public Expression rewrite(Expression e, Expression parent) {
                if (ExpressionVisitor.isComputed(e)) return ExpressionVisitor.intoValue(this, e);
                ColumnNode c = (ColumnNode) e;
                PropertyPath t = new PropertyPath(alias);
                if (c instanceof StarColumnRef) return new StarColumnRef(t);
                if (c instanceof ColumnRef) {
                    ColumnRef r = (ColumnRef) c;
                    return r.isAliased() ? new ColumnRef(t, r.getName(), r.getAlias()) : new ColumnRef(t, r.getName());
                }
                return new ExpressionColumn(t, c.getName(), c.getAlias());
            }
        };
    }
}
