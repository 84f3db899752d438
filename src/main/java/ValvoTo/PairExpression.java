package ValvoTo;

/**
 * An arithmetic or string operation of two operands: +, -, *, /, %, DIV, ||, &, |, ^, <<, >>; for
 * BETWEEN, the AND of the two bounds.
 */
public class PairExpression extends ExpressionList {

    private final Object operator;
    private Expression left;
    private Expression right;

    /** operator: its SQL text, or an enum constant named after it (PLUS, MINUS, MULTIPLY, DIVIDE, ...). */
    public PairExpression(Object operator, SqlExpr left, SqlExpr right) {
        super(null);
        this.operator = operator;
        this.left = (Expression) left;
        this.right = (Expression) right;
        if (this.left != null) this.left.attach(this);
        if (this.right != null) this.right.attach(this);
    }

    public Object getOperator() { return operator; }

    /** The operator as SQL text. */
    public String getOperatorText() {
        String s = String.valueOf(operator);
        switch (s.toUpperCase()) {
            case "PLUS": case "ADD": return "+";
            case "MINUS": case "SUBTRACT": return "-";
            case "MULTIPLY": case "TIMES": return "*";
            case "DIVIDE": return "/";
            case "MOD": case "MODULO": return "%";
            case "CONCAT": return "||";
            default: return s;
        }
    }

    public Expression getLeft() { return left; }

    public Expression getRight() { return right; }

    /** The operands, as the planner resolves them; a unary minus has no left one. */
    @Override
    public Expression[] getItems() {
        return left == null ? new Expression[] { right } : new Expression[] { left, right };
    }

    @Override
    public ConstantValue getConstant() { return null; }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        if (left != null) left.handle(visitor);
        if (right != null) right.handle(visitor);
    }

    @Override
    public Object clone() {
        return new PairExpression(operator, left == null ? null : (Expression) left.clone(), right == null ? null : (Expression) right.clone());
    }
}
