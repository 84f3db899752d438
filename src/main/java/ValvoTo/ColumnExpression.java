package ValvoTo;

/**
 * An expression that can stand in a select list: it has a name, an alias and a table.
 */
public interface ColumnExpression extends SqlExpr {
    String getName();

    String getAlias();

    PropertyPath getTable();

    SqlExpr getExpression();

    boolean isAliased();

    /** True when the expression carries a modifier. */
    default boolean hasModifier() { return getModifier() != null; }

    /** DISTINCT or ALL as written before a function call's arguments; null for other expressions. */
    default String getModifier() { return null; }

    /** True when the item has no value expression (a SET column without a value). */
    default boolean isValueMissing() { return getExpression() == null; }

    /** True when the value expression is a column reference or a bound literal. */
    default boolean isColumnRefValue() { return getExpression() instanceof ColumnRef; }

    /** The type of the column's value; an empty value when it is not known. */
    default ConstantValue getDataType() { return ConstantValue.empty(); }
}
