package ValvoTo;

/**
 * The description of an expression that yields a result column, such as a function's result.
 */
public class ColumnExpressionInfo extends ExpressionInfo {
    public ColumnExpressionInfo(ColumnInfo column, ConstantValue value) {
        super(column, value);
    }
}
