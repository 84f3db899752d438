/*
 * Base class for aggregate SQL functions. It reports itself as an aggregate, keeps a nullability
 * flag fixed at construction, and leaves evaluation to subclasses. Its describe method builds the
 * result column description. When the declared return type is -99, it takes the column type from
 * the single argument and then adjusts it by function name for SUM, AVG/MEDIAN and COUNT.
 */
package ValvoTo;

abstract class AggregateFunction extends ScalarFunction {

    private boolean nullable;

    public AggregateFunction(String name, int type, boolean nullable) {
        super(name, type, 1, 1);
        this.nullable = nullable;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public abstract Object evaluate(EvalContext context, Object[] param) throws Exception;

    /**
     * Describes the result column of this aggregate for the given arguments.
     *
     * @param params the argument descriptions
     * @return the description of the result column
     */
    @Override
    public ExpressionInfo describe(ExpressionInfo[] params) throws Exception {

        int ret = getReturnType();
        // -99: the result type follows the argument type
        if (ret == -99 && usesArgumentType()) {
            // Deriving the type needs exactly one argument; zero arguments or two or more throw a
            // FunctionError that names the function.
            if (params.length != 1) {
                throw FunctionError.create("Function",
                        FunctionError.format("Wrong list of parameters in the aggregate function {0}",
                                new Object[]{getName()}), new Object[0]);
            }
            // Starts from -99. A literal value's type wins over a column's SQL type, and if the
            // argument has neither, the type stays -99.
            int numericType = ret;
            if (params[0].getValue() != null) {
                numericType = params[0].getValue().getType();
            } else if (params[0].getColumn() != null) {
                numericType = params[0].getColumn().getSqlType();
            }

            // Names are compared ignoring case. SUM widens small integer types to leave room for
            // the total: TINYINT becomes INTEGER, SMALLINT and INTEGER become BIGINT, and BIGINT,
            // DECIMAL and the rest keep their type.
            if (OsUtils.equalsIgnoreCase("SUM", getName())) {
                switch (numericType) {
                    case java.sql.Types.TINYINT:
                        numericType = java.sql.Types.INTEGER;
                        break;
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.SMALLINT:
                        numericType = java.sql.Types.BIGINT;
                        break;
                    default:
                        break;
                }
            } else if (OsUtils.equalsIgnoreCase("AVG", getName()) || OsUtils.equalsIgnoreCase("MEDIAN", getName())) {
                // AVG and MEDIAN keep DECIMAL and date/time types; everything else, integers
                // included, becomes DOUBLE. For example, AVG over an INTEGER column is described
                // as DOUBLE.
                switch (numericType) {
                    case java.sql.Types.DECIMAL:
                    case java.sql.Types.DATE:
                    case java.sql.Types.TIME:
                    case java.sql.Types.TIMESTAMP:
                        break;
                    default:
                        numericType = java.sql.Types.DOUBLE;
                        break;
                }
            } else if (OsUtils.equalsIgnoreCase("COUNT", getName())) {
                // COUNT is INTEGER whatever the argument type is.
                numericType = java.sql.Types.INTEGER;
            }

            return new ColumnExpressionInfo(new ColumnInfo(-1, "", "", "", "", getName(), getName(),
                    numericType, 0, 0, 0, 0, false, false, false, true, true,
                    false, false, null, null, null), null);
        } else {
            // The declared type is used unchanged. With usesArgumentType returning true, this
            // branch is reached whenever the declared type is not -99.
            return new ColumnExpressionInfo(new ColumnInfo(-1, "", "", "", "", getName(), getName(),
                    ret, 0, 0, 0, 0, false, false, false, true, true,
                    false, false, null, null, null), null);
        }

    }

    @Override
    public boolean usesArgumentType() {
        // A subclass that returns false makes describe use the declared type as is, even when it
        // is -99.
        return true;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

}
