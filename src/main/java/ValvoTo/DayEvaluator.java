package ValvoTo;

/**
 * DAY(date): the day of the month of a date; null gives null, a value that is not a date throws.
 */
public class DayEvaluator extends ScalarFunction {
    public DayEvaluator() {
        super("DAY", java.sql.Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArguments(args);
        if (isNull(args[0])) return null;
        DateCalculator date;
        try {
            date = converter.toDate(args[0], null);
        } catch (Exception e) {
            throw FunctionError.create("Function", FunctionError.message("The parameter is not a valid date: {0}."), args[0]);
        }
        return date.getDay();
    }
}
