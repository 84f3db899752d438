package ValvoTo;

public class AbsFunction extends ScalarFunction {
    public AbsFunction() {
        super("ABS", 8, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        // A null argument gives a null result. Any other argument yields a double, so ABS(-3)
        // returns 3.0.
        checkArguments(args);
        if (isNull(args[0])) return null;
        return Math.abs(NumberUtil.toDouble(args[0], 0.0));
    }
}
