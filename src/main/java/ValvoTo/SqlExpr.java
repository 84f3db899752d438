package ValvoTo;

/**
 * Any expression of the statement model.
 */
public interface SqlExpr {
    /** The constant value of the expression; throws when it is not a constant. */
    ConstantValue getValue() throws Exception;

    /** The constant value, or null when the expression is not a constant. */
    ConstantValue getConstantValue();
}
