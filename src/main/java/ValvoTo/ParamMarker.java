package ValvoTo;

/**
 * A named argument of a call, NAME => value, e.g. the arguments a table function gets.
 */
public class ParamMarker extends ColumnNode {

    private final ColumnRef column;

    public ParamMarker(String name, ColumnRef column) {
        super(name, name);
        this.column = column;
        if (column != null) column.attach(this);
    }

    /** The value given for the parameter. */
    public ColumnRef getColumn() {
        return column;
    }

    public Expression getOperand() {
        return column;
    }

    @Override
    public SqlExpr getExpression() {
        return column;
    }

    @Override
    public ConstantValue getConstant() {
        return column == null ? null : column.getConstant();
    }

    @Override
    public boolean isAliased() {
        return false;
    }

    @Override
    public Object clone() {
        ParamMarker p = new ParamMarker(name, column == null ? null : (ColumnRef) column.clone());
        p.copyFrom(this);
        return p;
    }
}
