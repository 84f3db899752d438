package ValvoTo;

/**
 * The result type of an expression: its java.sql.Types code, precision, scale and whether it can
 * be NULL.
 */
public class ExpressionType {

    public int type;
    public int precision;
    public int scale;
    public boolean nullable;

    public ExpressionType(int type, int precision, int scale, boolean nullable) {
        this.type = type;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
    }
}
