package ValvoTo;

import java.util.ArrayList;

class FunctionRegistry {
	private static Object lock = new Object();
	protected static ArrayList<DateRangeBase> functions;
	
	/**
	 * Fills the shared list once. An empty setting, or any value other than "All"
	 * (case-insensitive), leaves it null, which turns date literals off. The check under the lock
	 * keeps concurrent callers from building it twice.
	 */
	protected static void initFunctions(Database schema) {
		if (functions != null)
			return;
		
		String allowKwVal = DriverSettings.instance.getString(
				ConfigKey.AllowDateLiterals, "All");
		if (DriverUtils.isNullOrEmpty(allowKwVal))
			return;
		
		synchronized (lock)
		{
			if (functions == null
					&& DriverUtils.equalsIgnoreCase(
							"All", allowKwVal)) {
				functions = new ArrayList<DateRangeBase>();
				// The schema from the first call is used for all entries; later calls reuse them.
				functions.add(new TodayRange(schema));
				functions.add(new YesterdayRange(schema));
				functions.add(new TomorrowRange(schema));
				functions.add(new LastWeekRange(schema));
				functions.add(new ThisWeekRange(schema));
				functions.add(new NextWeekRange(schema));
				functions.add(new LastMonthRange(schema));
				functions.add(new ThisMonthRange(schema));
				functions.add(new NextMonthRange(schema));
				functions.add(new LastQuarterRange(schema));
				functions.add(new ThisQuarterRange(schema));
				functions.add(new NextQuarterRange(schema));
				functions.add(new LastYearRange(schema));
				functions.add(new ThisYearRange(schema));
				functions.add(new NextYearRange(schema));
				functions.add(new Last90DaysRange(schema));
				functions.add(new Next90DaysRange(schema));
				functions.add(new LastNDaysRange(schema));
				functions.add(new NextNDaysRange(schema));
				functions.add(new LastNWeeksRange(schema));
				functions.add(new NextNWeeksRange(schema));
				functions.add(new LastNMonthsRange(schema));
				functions.add(new NextNMonthsRange(schema));
				functions.add(new LastNQuartersRange(schema));
				functions.add(new NextNQuartersRange(schema));
				functions.add(new LastNYearsRange(schema));
				functions.add(new NextNYearsFunction(schema));
			}
		}
	}
	
	/**
	 * Only names starting with "L_" (case-insensitive) are looked up, by the rest of the name:
	 * "L_Today" looks for "Today". Returns null when nothing matches or literals are off.
	 */
	protected static DateRangeBase resolveLiteral(FunctionCall func, Database schema) throws Exception {
		DateRangeBase result = null;
		do
		{
			if (null == func
					|| null == func.getName())
				break;
			
			String fname = func.getName();
			String testPrefix = "L_";
			if (!DriverUtils.startsWith(fname, testPrefix, true))
				break;
			
			String mappedName = fname.substring(testPrefix.length(), fname.length());
			initFunctions(schema);
			if (null == functions)
				break;
			
			for (int i = 0; i < functions.size(); i++)
			{
				DateRangeBase f =
						functions.get(i);
				if (!DriverUtils.equalsIgnoreCase(mappedName, f.getName()))
					continue;
				
				ColumnList args = func.getArguments();
				// A literal takes either no argument or exactly one positive constant of type 4;
				// anything else throws.
				if (args.size() > 0)
				{
					SqlExpr arg = (SqlExpr) args.get(0);
					ConstantValue cv = arg.getConstantValue();
					if (args.size() != 1 || cv.getType() != 4 || cv.getInt(0) <= 0)
						throw new Exception(
								String.format(ExceptionFactory.localize(
								"Invalid parameter in literal '{0}'"), func.getName()));
					
					// The parameter is set on the shared instance from the list.
					f.setParameter(cv.getInt(1));
				}
				
				result = f;
				break;
			}
		}
		while (false);
		
		return result;
	}
}
