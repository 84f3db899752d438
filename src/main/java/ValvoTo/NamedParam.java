package ValvoTo;

/**
 * A named statement parameter: name, java.sql.Types code, value and direction (0 in, 1 out,
 * 2 in/out, 3 return value).
 */
public class NamedParam {

    public static final int IN = 0, OUT = 1, INOUT = 2, RETURN = 3;

    protected String name;
    protected int type;
    protected Object value;
    protected int direction = IN;

    public NamedParam(String name, Object value) {
        this(name, java.sql.Types.VARCHAR, value);
    }

    public NamedParam(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() { return name; }

    public String getParamName() { return name; }

    public int getType() { return type; }

    public int getDataType() { return type; }

    /** The SQL name of the type, e.g. VARCHAR. */
    public String getParamType() { return FunctionNames.toTypeName(type); }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    /** The value as text, a literal of a statement's text by its value; null stays null. */
    public String getStringValue() {
        return value == null ? null : value instanceof ConstantValue ? ((ConstantValue) value).asString(null) : value.toString();
    }

    public String getParamValue() { return getStringValue(); }

    public int getDirection() { return direction; }

    public int getKind() { return direction; }

    public void setDirection(int direction) { this.direction = direction; }

    @Override
    public Object clone() {
        NamedParam p = new NamedParam(name, type, value);
        p.direction = direction;
        return p;
    }
}
