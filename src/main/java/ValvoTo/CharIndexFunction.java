/*
 * Evaluates CHARINDEX by passing the second argument to the shared StringHelper as the text to
 * format and the first argument, plus the optional third, as its format arguments, then reading
 * the helper's output as an integer.
 */
package ValvoTo;

public class CharIndexFunction extends ScalarFunction {
    private static final StringHelper helper = new StringHelper();

    public CharIndexFunction() {
        super("CHARINDEX", 4, 2, 3);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
        validateArgs(args);

        // A null in either of the first two arguments makes the whole call null before any
        // formatting happens.
        if (isNull(args[0]) || isNull(args[1])) {
            return null;
        }

        String ret;
        if (args.length == 2) {
            ret = helper.format(NumberUtil.toStringOrDefault(args[1], (String) null),
                    new String[] {NumberUtil.toStringOrDefault(args[0], (String) null)});

        } else {
            ret = helper.format(NumberUtil.toStringOrDefault(args[1], (String) null),
                    new String[] {NumberUtil.toStringOrDefault(args[0], (String) null), NumberUtil.toStringOrDefault(args[2], (String) null)});
        }

        // Output that does not parse as an integer becomes -1.
        return NumberUtil.toIntOrDefault(ret, -1);
    }
}
