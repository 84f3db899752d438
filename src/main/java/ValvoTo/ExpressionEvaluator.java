/*
 * Folds constant subexpressions bottom-up: evaluate runs the recursive fold over the expression
 * given to setExpression, which must be called first. fold rebuilds a node only when a child comes
 * back as a different instance, so an expression with nothing to fold is returned as the same
 * object. compute does the arithmetic in BigDecimal, and literal turns each result into a NUMBER
 * literal.
 */
package ValvoTo;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Folds the constant parts of an expression: arithmetic on two numeric literals (+, -, *, /, %,
 * DIV) becomes its result, string concatenation (||) of two literals becomes one string, and a
 * parenthesized constant becomes the constant. Parts that depend on columns, parameters or
 * functions are kept, with their operands folded.
 */
final class ExpressionEvaluator {

    private Expression expression;

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression evaluate() throws Exception {
        return fold(expression);
    }

    private static Expression fold(Expression e) throws Exception {
        // A wrapper whose body folds to anything other than a PairExpression, such as a literal,
        // is dropped and the folded body returned in its place; a body that is still a pair is
        // rewrapped with the same kind.
        if (e instanceof WrappedExpression) {
            Expression body = fold(((WrappedExpression) e).getBody());
            if (body instanceof LiteralExpr || !(body instanceof PairExpression)) return body;
            return body == ((WrappedExpression) e).getBody() ? e : new WrappedExpression(((WrappedExpression) e).getKind(), (PairExpression) body);
        }
        if (e instanceof PairExpression) {
            PairExpression p = (PairExpression) e;
            // A null left side marks a unary operator, which compute treats as a sign on the right
            // operand.
            Expression l = p.getLeft() == null ? null : fold(p.getLeft());
            Expression r = fold(p.getRight());
            Expression v = compute(p.getOperatorText(), l, r);
            // compute returns null when it cannot fold; the pair is then rebuilt only if an
            // operand changed, compared by identity.
            if (v != null) return v;
            return l == p.getLeft() && r == p.getRight() ? e : new PairExpression(p.getOperator(), l, r);
        }
        if (e instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) e;
            NodeList<Expression> args = new NodeList<Expression>();
            boolean changed = false;
            for (Expression a : f.getArguments()) {
                Expression r = a == null ? null : fold(a);
                changed |= r != a;
                args.add(r);
            }
            // a parenthesized constant, (expr), is the constant itself
            if (f.getName().isEmpty() && args.size() == 1 && args.get(0) instanceof LiteralExpr) return args.get(0);
            return changed ? QueryRewriter.withArguments(f, args) : e;
        }
        // An item that already has a constant value, or has no inner expression, is left as it is;
        // otherwise the folded expression goes into a clone, so the original item is not modified.
        if (e instanceof ExpressionColumn && e.getConstantValue() == null && ((ExpressionColumn) e).getExpression() != null) {
            ExpressionColumn c = (ExpressionColumn) e;
            Expression v = fold(c.getExpression());
            if (v == c.getExpression()) return e;
            ExpressionColumn copy = (ExpressionColumn) c.clone();
            copy.setValue(v);
            return copy;
        }
        return e;
    }

    private static BigDecimal number(ConstantValue v) {
        // Accepts NUMBER constants and any whose value is a Number, then parses the value's text;
        // text BigDecimal cannot read, such as "NaN" from a Double, gives null and the operation
        // is not folded.
        if (v == null || v.getValue() == null || (v.getType() != DataType.NUMBER && !(v.getValue() instanceof Number))) return null;
        try {
            return new BigDecimal(String.valueOf(v.getValue()).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** The result of op on two constants, null when either is not a constant of the right kind. */
    private static Expression compute(String op, Expression left, Expression right) {
        ConstantValue rv = right == null ? null : right.getConstantValue();
        if (left == null) {
            BigDecimal r = number(rv);
            if (r == null) return null;
            if (op.equals("-")) return literal(r.negate());
            return op.equals("+") ? literal(r) : null;
        }
        ConstantValue lv = left.getConstantValue();
        // Concatenation needs both sides constant and non-null but of any type: 'ab' || 5 gives
        // the string "ab5".
        if (op.equals("||")) {
            if (lv == null || rv == null || lv.getValue() == null || rv.getValue() == null) return null;
            return new LiteralExpr(DataType.STRING, String.valueOf(lv.getValue()) + rv.getValue());
        }
        BigDecimal l = number(lv), r = number(rv);
        if (l == null || r == null) return null;
        switch (op.toUpperCase()) {
            case "+": return literal(l.add(r));
            case "-": return literal(l.subtract(r));
            case "*": return literal(l.multiply(r));
            // Division by zero folds to a NULL literal instead of failing; otherwise the quotient
            // is kept to 16 significant digits (DECIMAL64), so 1 / 3 gives 0.3333333333333333.
            case "/": return r.signum() == 0 ? new LiteralExpr(DataType.NULL, null) : literal(l.divide(r, MathContext.DECIMAL64));
            case "%": case "MOD": return r.signum() == 0 ? new LiteralExpr(DataType.NULL, null) : literal(l.remainder(r));
            // DIV keeps the integer part of the quotient, truncated toward zero: 7 DIV 2 gives 3
            // and -7 DIV 2 gives -3.
            case "DIV": return r.signum() == 0 ? new LiteralExpr(DataType.NULL, null) : literal(l.divideToIntegralValue(r));
            default: return null;
        }
    }

    private static LiteralExpr literal(BigDecimal v) {
        // Trailing zeros are removed and a negative scale is set back to 0, so 2.50 * 4 = 10.00
        // becomes 1E+1 and then the plain text "10" rather than "1E+1".
        BigDecimal s = v.stripTrailingZeros();
        return new LiteralExpr(DataType.NUMBER, (s.scale() < 0 ? s.setScale(0) : s).toPlainString());
    }
}
