package ValvoTo;

/**
 * A literal in an expression: a number, a string, a date, TRUE/FALSE or NULL.
 */
public class LiteralExpr extends ColumnNode {

    private final ConstantValue value;

    public LiteralExpr(ConstantValue value) {
        super(null, null);
        this.value = value;
        this.name = getText();
    }

    public LiteralExpr(int type, Object value) { this(new ConstantValue(type, value)); }

    /** The value as SQL text. */
    public String getText() { return SqlFormatter.toSql(value); }

    @Override
    public ConstantValue getConstant() { return value; }

    @Override
    public ConstantValue getDataType() { return value; }

    @Override
    public boolean isAliased() { return alias != null; }

    @Override
    public Object clone() {
        LiteralExpr c = new LiteralExpr(value);
        c.copyFrom(this);
        return c;
    }
}
