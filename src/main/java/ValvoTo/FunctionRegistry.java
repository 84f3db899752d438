/*
 * Resolves function calls in a query to implementations. Date-range literals named with an L_
 * prefix are looked up in a shared list, built lazily under a lock and gated by the
 * AllowDateLiterals setting; each match is copied before its parameter is set. Other calls are
 * resolved first through MysqlProvider's class map, then through a static table of built-in
 * entries matched by name and argument count. Failing both, they fall back to a function marked as
 * evaluated by the server.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.function.Supplier;

class FunctionRegistry {
	private static Object lock = new Object();
	/**
	 * volatile so threads reading outside the lock see the list only once it has been fully built.
	 */
	protected static volatile ArrayList<DateRangeBase> functions;
	
	protected static void initFunctions(Database schema) {
		if (functions != null)
			return;
		
		String allowKwVal = DriverSettings.instance.getString(
				ConfigKey.AllowDateLiterals, "All");
		// An empty setting leaves the list null, so no date literal resolves.
		if (DriverUtils.isNullOrEmpty(allowKwVal))
			return;
		
		synchronized (lock)
		{
			// Re-checked under the lock. A setting other than All, compared case-insensitively,
			// also leaves the list null, and the check then repeats on every call.
			if (functions == null
					&& DriverUtils.equalsIgnoreCase(
							"All", allowKwVal)) {
				// Filled in a local list and published only when complete, so readers never see a
				// partly built list.
				ArrayList<DateRangeBase> functions = new ArrayList<DateRangeBase>();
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
				FunctionRegistry.functions = functions;
			}
		}
	}
	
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
			
			// Example: L_ThisWeek maps to ThisWeek, which is compared case-insensitively with each
			// range's name.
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
				f = f.copy();
				
				NodeList args = func.getArguments();
				if (args.size() > 0)
				{
					SqlExpr arg = (SqlExpr) args.get(0);
					ConstantValue cv = arg.getConstantValue();
					// Arguments are accepted only when there is exactly one, and its constant
					// passes the type and value checks; otherwise the exception names the literal.
					// A call with no arguments keeps the copy's own parameter.
					if (args.size() != 1 || cv.getType() != 4 || cv.getInt(0) <= 0)
						throw new Exception(
								ExceptionFactory.localize(
								"Invalid parameter in literal '{0}'").replace("{0}", func.getName()));
					
					// The parameter is set on this query's copy, not on the shared instance.
					f.setParameter(cv.getInt(1));
				}
				
				result = f;
				break;
			}
		}
		while (false);
		
		return result;
	}

	/** One function the driver evaluates: its name, the argument counts it takes and its maker. */
	private static final class Entry {
		final String name;
		final int min, max;
		final Supplier<FunctionInfo> maker;

		Entry(String name, int min, int max, Supplier<FunctionInfo> maker) {
			this.name = name;
			this.min = min;
			this.max = max;
			this.maker = maker;
		}
	}

	/** A function the server evaluates; the server checks its arguments. */
	private static final class ServerFunction implements FunctionInfo {
		@Override
		public boolean isServerSide() {
			return true;
		}
	}

	/**
	 * Upper bound that leaves the argument count unlimited.
	 */
	private static final int ANY = Integer.MAX_VALUE;
	/** The driver's own functions and formatters, in lookup order. */
	private static final ArrayList<Entry> builtins = new ArrayList<Entry>();

	private static void add(String name, int min, int max, Supplier<FunctionInfo> maker) {
		builtins.add(new Entry(name, min, max, maker));
	}

	static {
		// Order matters: lookup returns the first entry whose name fits, and findFunction also
		// requires the argument count to fit.
		add("ABS", 1, 1, AbsFunction::new);
		add("ATAN", 1, 1, AtanFunction::new);
		add("ATAN", 1, 1, AtanFunction2::new);
		add("SIN", 1, 1, SinFunction::new);
		add("TAN", 1, 1, TanFunction::new);
		add("POWER", 1, 2, PowerFunction::new);
		add("RAND", 0, 1, RandFunction::new);
		add("TRUNC", 1, 2, TruncFunction::new);
		add("HEX", 1, 1, HexFunction::new);
		add("SPACE", 1, 1, SpaceFunction::new);
		add("RIGHT", 2, 2, RightFunction::new);
		add("CHARINDEX", 2, 3, CharIndexFunction::new);
		add("SPLIT", 3, ANY, SplitFunction::new);
		add("DATE", 1, 1, DateFunction::new);
		add("DAY", 1, 1, DayEvaluator::new);
		add("DAYOFMONTH", 1, 1, DayOfMonthFunction::new);
		add("DATEADD", 3, 4, DateAddFunction::new);
		add("DATEDIFF", 3, 3, DateDiffFunction::new);
		add("DATETIMEFROMPARTS", 7, 7, DateTimeFromPartsFunction::new);
		add("TIMEFROMPARTS", 5, 5, TimeFromPartsFunction::new);
		add("STRTODATE", 2, 2, StrToDateFunction::new);
		add("TOUTC", 1, 3, ToUtcFunction::new);
		add("COUNT", 0, ANY, () -> new CountFunction(false));
		add(SystemVariableFunction.NAME, 1, 1, SystemVariableFunction::new);
		add("ARRAYMODE", 1, ANY, ArrayModeFunction::new);
		add("DEF", 0, 3, AttributeDefaultFunction::new);
		add("FILELASTMODIFIED", 1, 1, FileLastModifiedFunction::new);
		add("PATHFILENAME", 1, 1, PathFileNameFunction::new);
		add("HMACSHA256", 2, 3, HmacSha256Function::new);
		add("SHA2HASH", 1, 3, Sha2HashFormatter::new);
		add("SNOWFLAKE", 0, 3, SnowflakeFunction::new);
		add("JSONESCAPE", 1, 1, JsonEscapeFormatter::new);
		add("TSVESCAPE", 1, 1, TsvEscapeFunction::new);
		add("URLENCODE", 1, 1, UrlEncodeFormatter::new);
	}

	public FunctionRegistry() {
	}

	/**
	 * The function a call names, never null: the driver's own when one of that name takes the
	 * call's argument count, else a function the server evaluates.
	 */
	public FunctionInfo findFunction(FunctionCall call) throws Exception {
		String name = call.getName();
		int count = call.getArguments().size();
		// The provider's map is keyed by upper-case name, and a class found there wins over the
		// built-ins whatever the argument count. It is instantiated through its no-argument
		// constructor.
		Class cls = name == null ? null : MysqlProvider.functionClasses.get(name.toUpperCase(java.util.Locale.ROOT));
		if (cls != null)
			return (FunctionInfo) cls.getDeclaredConstructor().newInstance();
		for (Entry e : builtins) {
			// Example: POWER with 2 arguments fits its range of 1 to 2, while 3 arguments fit no
			// entry and fall through to the server. A null name matches nothing.
			if (e.name.equalsIgnoreCase(name) && count >= e.min && count <= e.max)
				return e.maker.get();
		}
		return new ServerFunction();
	}

	/**
	 * The function of a name. kind 0: the provider's or the driver's own, null when there is none;
	 * any other kind: the provider's, else one the server evaluates. context is not used.
	 */
	public FunctionInfo lookupFunction(String name, int kind, Object context) throws Exception {
		Class cls = name == null ? null : MysqlProvider.functionClasses.get(name.toUpperCase(java.util.Locale.ROOT));
		if (cls != null)
			return (FunctionInfo) cls.getDeclaredConstructor().newInstance();
		// A non-zero kind skips the built-ins entirely.
		if (kind != 0)
			return new ServerFunction();
		// Argument counts are ignored here, so the first entry of a name is returned.
		for (Entry e : builtins) {
			if (e.name.equalsIgnoreCase(name))
				return e.maker.get();
		}
		return null;
	}
}
