package ValvoTo;

/**
 * This function extracts the day of the month within the given date.
 */
public class DayOfMonthFunction extends ScalarFunction {

	  private DayEvaluator delegate = new DayEvaluator();

	  public DayOfMonthFunction() {
	    super("DAYOFMONTH", java.sql.Types.INTEGER, 1, 1);
	  }

	  @Override
	public Object evaluate(EvalContext context, Object[] values)
	      throws Exception {
	    // All evaluation is delegated, so results match DayEvaluator's.
	    return delegate.evaluate(context, values);
	  }
	}
