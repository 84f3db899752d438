package ValvoTo;

/**
 * Turns the ColumnRef nodes that rewriters build into the parser's nodes, so a rewritten tree is
 * written back as SQL like a parsed one: a literal reference becomes a LiteralExpr, a column
 * reference an ExpressionColumn, EXTRACT('UNIT', x) the parser's EXTRACT(UNIT FROM x). Other
 * nodes are kept; unchanged trees come back as the same instance.
 */
final class ExpressionConverter implements ExpressionVisitor {

    public Expression convert(Expression e) {
        return e == null ? null : (Expression) ConditionUtil.rewriteTree(e, null, this);
    }

    @Override
    public boolean accept(Expression e, Expression parent) {
        return e instanceof ColumnRef || e instanceof ParamMarker || unitOf(e) != null || ExpressionVisitor.isComputed(e);
    }

    /** The unit of an EXTRACT call that gives it as a string literal first argument, else null. */
    private static String unitOf(Expression e) {
        if (!(e instanceof FunctionCall)) return null;
        FunctionCall f = (FunctionCall) e;
        if (!"EXTRACT".equalsIgnoreCase(f.getName()) || f.getQualifier() != null || f.getArguments().size() != 2) return null;
        ConstantValue v = f.getArguments().get(0).getConstantValue();
        return v != null && v.getType() == DataType.STRING ? v.asString(null) : null;
    }

    @Override
    public Expression rewrite(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return ExpressionVisitor.intoValue(this, e);
        if (e instanceof ParamMarker) {
            ColumnRef v = ((ParamMarker) e).getColumn();
            return v == null ? e : rewrite(v, parent);
        }
        String unit = unitOf(e);
        if (unit != null) {
            FunctionCall f = (FunctionCall) e;
            NodeList<Expression> args = new NodeList<Expression>();
            args.add(convert(f.getArguments().get(1)));
            FunctionCall x = QueryRewriter.withArguments(f, args);
            x.setQualifier(unit.toUpperCase());
            return x;
        }
        ColumnRef c = (ColumnRef) e;
        ConstantValue v = c.getConstant();
        if (v != null) {
            LiteralExpr l = new LiteralExpr(v);
            if (c.isAliased()) l.setAlias(c.getAlias());
            return l;
        }
        SqlExpr inner = c.getExpression();
        if (inner instanceof Expression) {
            return new ExpressionColumn(c.getTable(), c.getName(), c.getAlias(), convert((Expression) inner));
        }
        return new ExpressionColumn(c.getTable(), c.getName(), c.getAlias());
    }
}
