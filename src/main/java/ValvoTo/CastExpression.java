package ValvoTo;

/**
 * A comparison with a subquery: left op [ANY|ALL|SOME] (SELECT ...), and left [NOT] IN (SELECT
 * ...). The subquery is held as a SubqueryExpression.
 */
public class CastExpression extends ConditionExpr {

    private Expression leftOperand;
    private SubqueryExpression subquery;
    private final CompareOp comparison;
    private final String quantifier;

    public CastExpression(SqlExpr leftOperand, SubqueryExpression subquery, CompareOp comparison, String quantifier) {
        this.leftOperand = (Expression) leftOperand;
        this.subquery = subquery;
        this.comparison = comparison;
        this.quantifier = quantifier;
        if (this.leftOperand != null) this.leftOperand.attach(this);
        if (subquery != null) subquery.attach(this);
    }

    public Expression getLeftOperand() { return leftOperand; }

    public Expression getOperand() { return leftOperand; }

    public SubqueryExpression getSubquery() { return subquery; }

    public InsertNode getQuery() { return subquery == null ? null : subquery.getQuery(); }

    public CompareOp getComparison() { return comparison; }

    public String getQuantifier() { return quantifier; }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitClause(this);
        visit(leftOperand, visitor);
        if (subquery != null) subquery.handle(visitor);
    }

    @Override
    public Object clone() {
        return new CastExpression(copy(leftOperand), subquery == null ? null : (SubqueryExpression) subquery.clone(), comparison, quantifier);
    }
}
