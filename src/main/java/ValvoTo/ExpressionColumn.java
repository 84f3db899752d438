package ValvoTo;

/**
 * A named column, optionally qualified by its table. In UPDATE SET and INSERT it also carries the
 * value assigned to the column.
 */
public class ExpressionColumn extends ColumnNode {

    private Expression value;
    private String label;
    private ConstantValue dataType;

    public ExpressionColumn(String name) { super(name, name); }

    public ExpressionColumn(String name, String alias) { super(name, alias); }

    public ExpressionColumn(PropertyPath table, String name) { this(table, name, name); }

    /** A column with the value assigned to it (INSERT and UPDATE). */
    public ExpressionColumn(String name, Expression value) { this((PropertyPath) null, name, value); }

    public ExpressionColumn(PropertyPath table, String name, String alias) {
        super(name, alias);
        this.table = table;
    }

    public ExpressionColumn(PropertyPath table, String name, Expression value) {
        this(table, name, name);
        setValue(value);
    }

    public ExpressionColumn(PropertyPath table, String name, String alias, Expression value) {
        this(table, name, alias);
        setValue(value);
    }

    /** A column with its result label and its known type. */
    public ExpressionColumn(PropertyPath table, String name, String alias, String label, ConstantValue dataType) {
        this(table, name, alias);
        this.label = label;
        this.dataType = dataType;
    }

    /** A column of a known type; the alias applies only when aliased. */
    public ExpressionColumn(PropertyPath table, String name, String alias, ConstantValue dataType, boolean aliased) {
        this(table, name, aliased ? alias : name, null, dataType);
    }

    /** A column given by its dotted parts; the last part is the name. */
    public ExpressionColumn(PropertyPath table, String[] nameParts, String alias) {
        this(table, nameParts[nameParts.length - 1], alias == null ? nameParts[nameParts.length - 1] : alias);
        this.nameParts = nameParts.clone();
    }

    @Override
    public Expression getExpression() { return value; }


    public void setValue(Expression value) {
        this.value = value;
        if (value != null) value.attach(this);
    }

    @Override
    public boolean hasExpression() { return value != null; }

    @Override
    public boolean isNullExpression() {
        ConstantValue c = value == null ? null : value.getConstant();
        return c != null && c.getType() == DataType.NULL;
    }

    public String getLabel() { return label != null ? label : getAlias(); }

    @Override
    public ConstantValue getDataType() { return dataType != null ? dataType : super.getDataType(); }

    public String getTypeName() { return getDataType().getTypeName(); }

    @Override
    public Object clone() {
        ExpressionColumn c = new ExpressionColumn(name);
        c.copyFrom(this);
        c.value = value == null ? null : (Expression) value.clone();
        c.label = label;
        c.dataType = dataType;
        return c;
    }

    /** A column of a table with its known value type and alias (as a rewrite rebuilds a column). */
    public ExpressionColumn(PropertyPath table, String name, ConstantValue value, String alias) {
        this(table, name, alias, null, value);
    }
}
