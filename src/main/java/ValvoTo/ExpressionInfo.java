package ValvoTo;

/**
 * What is known of an expression before it is evaluated: its constant value, when it is a
 * constant, or the column it stands for.
 */
public class ExpressionInfo {
    private final ColumnInfo column;
    private final ConstantValue value;

    public ExpressionInfo(ColumnInfo column, ConstantValue value) {
        this.column = column;
        this.value = value;
    }

    public ColumnInfo getColumn() {
        return column;
    }

    public ConstantValue getValue() {
        return value;
    }
}
