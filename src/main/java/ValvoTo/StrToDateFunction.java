/*
 * STRTODATE scalar function that takes exactly two arguments, a string and a format, and parses
 * the string into a date value through DateCalculator.
 */
package ValvoTo;

public class StrToDateFunction extends ScalarFunction {
    public StrToDateFunction() {
        super("STRTODATE", 93, 2, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArgs(args);
        // A null input raises an error, whereas SPACE returns null for a null argument.
        if (isNull(args[0]))
            throw FunctionError.create("Function", FunctionError.message("Convert String to Date fail."), new Object[0]);
        String str = NumberUtil.asString(args[0], "");
        String fmt = NumberUtil.asString(args[1], "");
        try {
            return DateCalculator.parse(str, fmt);
        } catch (Exception e) {
            throw FunctionError.create("Function", FunctionError.message("Convert String to Date fail."), new Object[0]);
        }
    }
}
