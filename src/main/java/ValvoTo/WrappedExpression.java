package ValvoTo;

/**
 * An arithmetic expression kept in parentheses as one operand, e.g. (LOCATE(a, b) - 1).
 */
public class WrappedExpression extends Expression {

    private final Object kind;
    private final PairExpression body;

    public WrappedExpression(PairExpression body) {
        this(null, body);
    }

    public WrappedExpression(Object kind, PairExpression body) {
        this.kind = kind;
        this.body = body;
        if (body != null) body.attach(this);
    }

    public Object getKind() {
        return kind;
    }

    public PairExpression getBody() {
        return body;
    }

    @Override
    public ConstantValue getConstant() {
        return null;
    }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        if (body != null) body.handle(visitor);
    }

    @Override
    public Object clone() {
        return new WrappedExpression(kind, body == null ? null : (PairExpression) body.clone());
    }

    @Override
    public String toString() {
        return "(" + (body == null ? "" : body.toString()) + ")";
    }
}
