/*
 * DATE function of one argument: converts the argument to a DateCalculator when needed and returns
 * a new one holding only its year, month and day, or null when conversion fails.
 */
package ValvoTo;

public class DateFunction extends ScalarFunction {

  public DateFunction() {
    super("DATE", 91, 1, 1);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    checkArgs(args);
    DateCalculator c = null;
    if (args[0] instanceof DateCalculator) {
      c = (DateCalculator) args[0];
    } else {
      try {
        c = NumberUtil.toDate(args[0], (DateCalculator) null);
      } catch (Exception ex) {
        // ignore, swallow
      }
    }
    if (c == null) {
      return null;
    }
    DateCalculator result = new DateCalculator(c.getYear(), c.getMonth(), c.getDay());
    result.normalize(1);
    return result;
  }
}
