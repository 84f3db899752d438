package ValvoTo;

/**
 * A comparison with a subquery: left op [ANY|ALL|SOME] (SELECT ...). The subquery is the right
 * operand, a SubqueryExpression. (IN subqueries are InSubquery operands, EXISTS a SubqueryNode.)
 */
public class CastExpression extends BinaryPredicate {

    public CastExpression(SqlExpr leftOperand, SubqueryExpression subquery, CompareOp comparison, String quantifier) {
        super(leftOperand, comparison, quantifier, subquery);
    }

    public Expression getOperand() { return getLeft(); }

    public SubqueryExpression getSubquery() { return (SubqueryExpression) getRight(); }

    public InsertNode getQuery() { return getSubquery() == null ? null : getSubquery().getQuery(); }

    public CompareOp getComparison() { return getOp(); }

    @Override
    public Object clone() {
        return new CastExpression(copy(getLeft()), getSubquery() == null ? null : (SubqueryExpression) getSubquery().clone(), getOp(), getQuantifier());
    }
}
