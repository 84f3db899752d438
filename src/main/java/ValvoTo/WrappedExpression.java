package ValvoTo;

/**
 * An arithmetic expression kept in parentheses as one operand, e.g. (LOCATE(a, b) - 1). It can
 * stand as a select item, keeping the alias of the call it replaced.
 */
public class WrappedExpression extends ColumnNode implements ColumnExpression {

    private final Object kind;
    private final PairExpression body;

    public WrappedExpression(PairExpression body) {
        this(null, body);
    }

    public WrappedExpression(Object kind, PairExpression body) {
        super(null, body != null && body.getLeft() instanceof ColumnNode && ((ColumnNode) body.getLeft()).isAliased()
                ? ((ColumnNode) body.getLeft()).getAlias() : null);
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

    /** The arithmetic inside the parentheses, as a computed select item's expression. */
    @Override
    public SqlExpr getExpression() {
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
