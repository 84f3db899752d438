package ValvoTo;

/**
 * A function of argument values with a fixed name, result type (java.sql.Types) and argument
 * range. A function gives evaluate or computeValue.
 */
public abstract class ScalarFunction extends FunctionBase {

    /** Converts argument values (numbers, text, dates). */
    protected static final Converter converter = new Converter();

    public ScalarFunction(String name, int returnType, int minArgs, int maxArgs) {
        super(name, returnType, minArgs, maxArgs);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        return computeValue(context, args);
    }

    public Object computeValue(EvalContext context, Object[] args) throws Exception {
        return super.evaluate(context, args);
    }

    /** Throws when the argument count is outside the function's range. */
    protected void checkArguments(Object[] args) throws EvaluationException {
        int n = args == null ? 0 : args.length;
        if (n < minArgs || n > maxArgs) {
            throw FunctionError.create("Function", FunctionError.message("Wrong number of parameters in the function {0}."), getName());
        }
    }

    protected void checkArgs(Object[] args) throws EvaluationException {
        checkArguments(args);
    }

    protected void validateArgs(Object[] args) throws EvaluationException {
        checkArguments(args);
    }

    protected boolean isNull(Object value) {
        return value == null || value instanceof ConstantValue && ((ConstantValue) value).isNull();
    }

    /** A double result; NaN and infinities (no real result) give null. */
    protected Object toResult(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? null : Double.valueOf(value);
    }

    /** Describes the result column for the given argument descriptions. */
    public ExpressionInfo describe(ExpressionInfo[] params) throws Exception {
        return new ColumnExpressionInfo(new ColumnInfo(getName(), getReturnType(), 0), null);
    }

    /** True when the result type follows the argument's type. */
    public boolean usesArgumentType() {
        return false;
    }

    public boolean isNullable() {
        return true;
    }

    /** The conversions functions apply to their arguments. */
    static final class Converter {
        double toDouble(Object v, double def) {
            return NumberUtil.toDouble(v, def);
        }

        DateCalculator toDate(Object v, DateCalculator def) throws Exception {
            return NumberUtil.toDate(v, def);
        }

        String toText(Object v, String def) {
            return v == null ? def : FunctionBase.toText(v);
        }
    }
}
