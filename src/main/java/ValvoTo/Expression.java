package ValvoTo;

/**
 * Base of the expression nodes.
 */
public abstract class Expression implements Visitable, Copyable, SqlExpr {

    protected Expression parentExpression;

    protected void attach(Expression parent) {
        this.parentExpression = parent;
    }

    public Expression getParentExpression() {
        return parentExpression;
    }

    /** Visits this expression and its operands. */
    public abstract void handle(QueryVisitor visitor) throws Exception;

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        handle(visitor);
    }

    /** The literal value of a constant expression, null otherwise. */
    public ConstantValue getConstant() {
        return null;
    }

    @Override
    public ConstantValue getConstantValue() {
        return getConstant();
    }

    @Override
    public ConstantValue getValue() throws Exception {
        ConstantValue value = getConstant();
        if (value == null) {
            throw new SqlException("Expression", "The expression is not a constant: " + this);
        }
        return value;
    }

    /** The constant of a literal, null otherwise. */
    public ConstantValue getLiteral() { return getConstant(); }

    public ConstantValue evaluate() throws Exception {
        return getValue();
    }

    /** The type of the expression; an empty value when it is not known. */
    public ConstantValue getDataType() {
        ConstantValue c = getConstant();
        return c != null ? c : ConstantValue.empty();
    }

    @Override
    public abstract Object clone();

    @Override
    public String toString() {
        return SqlFormatter.format(this);
    }

    /** The literal token of the expression (its constant, e.g. a date written as text), null when it has none. */
    public ConstantValue getToken() { return getConstant(); }

    public boolean hasToken() { return getToken() != null; }
}
