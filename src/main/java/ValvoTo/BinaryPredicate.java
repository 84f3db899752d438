package ValvoTo;

/**
 * A comparison: left op right, with an optional quantifier (ANY, ALL, SOME) and escape/modifier
 * text (LIKE ... ESCAPE). For BETWEEN the right side is a PairExpression with operator AND; for
 * IN a FunctionCall with an empty name holds the list; EXISTS has no left side.
 */
public class BinaryPredicate extends ConditionExpr {

    private Expression left;
    private final CompareOp op;
    private final String quantifier;
    private Expression right;
    private final String escape;

    public BinaryPredicate(SqlExpr left, CompareOp op, SqlExpr right) { this(left, op, null, right, null); }

    public BinaryPredicate(SqlExpr left, CompareOp op, String quantifier, SqlExpr right) { this(left, op, quantifier, right, null); }

    public BinaryPredicate(SqlExpr left, CompareOp op, String quantifier, SqlExpr right, String escape) {
        this.left = (Expression) left;
        this.op = op;
        this.quantifier = quantifier;
        this.right = (Expression) right;
        this.escape = escape;
        if (this.left != null) this.left.attach(this);
        if (this.right != null) this.right.attach(this);
    }

    public Expression getLeft() { return left; }

    public Expression getRight() { return right; }

    public void setLeft(Expression left) { this.left = left; }

    public void setRight(Expression right) { this.right = right; }

    public Expression getLeftOperand() { return left; }

    public Expression getRightOperand() { return right; }

    public Expression getLeftExpression() { return left; }

    public Expression getRightExpression() { return right; }

    public CompareOp getOp() { return op; }

    public CompareOp getOperator() { return op; }

    public CompareOp getCompareOperator() { return op; }

    public String getOpText() { return op.getText(); }

    public String getOperatorText() { return op.getText(); }

    public String getQuantifier() { return quantifier; }

    public String getQualifier() { return quantifier; }

    public String getEscape() { return escape; }

    public String getModifier() { return escape; }

    public boolean isLeftColumnRef() { return left instanceof ExpressionColumn; }

    public boolean isRightColumnRef() { return right instanceof ExpressionColumn; }

    public String getLeftName() { return left instanceof ColumnNode ? ((ColumnNode) left).getName() : null; }

    public String getColumnName() { return getLeftName(); }

    /** The name of a parameter on the right, as in col = @p or col = ?. */
    public String getParameterName() {
        return right instanceof ExpressionColumn && right.toString().startsWith("@") ? ((ExpressionColumn) right).getName() : null;
    }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitClause(this);
        visit(left, visitor);
        visit(right, visitor);
    }

    @Override
    public Object clone() { return new BinaryPredicate(copy(left), op, quantifier, copy(right), escape); }
}
