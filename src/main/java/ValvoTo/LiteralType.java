package ValvoTo;

/**
 * Types of the literals that rewriters build, as the DataType codes of ConstantValue.
 */
final class LiteralType {
    public static final int NULL = DataType.NULL;
    public static final int STRING = DataType.STRING;
    public static final int NUMBER = DataType.NUMBER;
    public static final int BOOLEAN = DataType.BOOLEAN;
    public static final int DATETIME = DataType.DATETIME;

    private LiteralType() {
    }
}
