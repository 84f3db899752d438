/*
 * Evaluates one expression bound beforehand with bind, which returns this for chaining. Non-call
 * nodes give their own value, and calls are matched by name against a few date functions, with
 * DATEADD evaluating its two arguments recursively.
 */
package ValvoTo;

import java.util.Locale;

/**
 * Evaluates a bound expression: the date functions (NOW, GETDATE, CURRENT_TIMESTAMP, SYSDATE,
 * CURRENT_DATE, TODAY, DATEADD/DATE_ADD by days) and constants.
 */
class FunctionEvaluator {
    private Expression expression;

    public FunctionEvaluator bind(Expression expression) {
        this.expression = expression;
        return this;
    }

    /** The value of the bound expression; row is reserved for column reads and may be null. */
    public Object evaluate(FunctionContext context, Object row) throws Exception {
        // A missing context is built fresh here, so each such call reads its own current time.
        return evaluate(expression, context == null ? new FunctionContext() : context);
    }

    private Object evaluate(Expression exp, FunctionContext context) throws Exception {
        if (exp == null) return null;
        if (!(exp instanceof FunctionCall)) return exp.evaluate().getValue();
        FunctionCall call = (FunctionCall) exp;
        NodeList<Expression> args = call.getArguments();
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        switch (call.getName().toUpperCase(Locale.ROOT)) {
            case "NOW": case "GETDATE": case "CURRENT_TIMESTAMP": case "SYSDATE":
                return context.getNow();
            case "CURRENT_DATE": case "CURDATE": case "TODAY": {
                DateCalculator n = context.getNow();
                // Keeps only year, month and day from the statement's time, dropping the time of
                // day.
                return new DateCalculator(n.getYear(), n.getMonth(), n.getDay());
            }
            case "DATEADD": case "DATE_ADD": {
                if (args == null || args.size() != 2) break;
                Object date = evaluate(args.get(0), context);
                Object days = evaluate(args.get(1), context);
                // A fractional count is truncated by intValue, so 2.9 adds 2 days.
                if (date instanceof DateCalculator && days instanceof Number) {
                    return ((DateCalculator) date).addDays(((Number) days).intValue());
                }
                break;
            }
            default:
                break;
        }
        // Unknown names and DATEADD calls with a wrong argument count or types both end here.
        throw ErrorFactory.create("FunctionEvaluator", "The method '{0}' is not supported yet.", new Object[]{call.getName()});
    }
}
