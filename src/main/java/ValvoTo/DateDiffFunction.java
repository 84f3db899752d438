/*
 * SQL DATEDIFF function that converts the second and third arguments to dates and looks up the
 * first argument, lowercased, in a table of date-part names and abbreviations. It returns the end
 * date's difference from the start date in the unit chosen for that part. Null dates yield null,
 * while a null, unknown, microsecond or nanosecond part raises an error.
 */
package ValvoTo;

import java.util.Hashtable;

public class DateDiffFunction extends SqlFunction
{
  /**
   * These codes are the values stored in the lookup table and must stay equal to the literal case
   * labels in the switch in evaluate.
   */
  private final static int YEAR = 0;
  private final static int QUARTER = 1;
  private final static int MONTH = 2;
  private final static int DAY_OF_YEAR = 3;
  private final static int DAY = 4;
  private final static int WEEK = 5;
  private final static int WEEKDAY = 6;
  private final static int HOUR = 7;
  private final static int MINUTE = 8;
  private final static int SECOND = 9;
  private final static int MILLISECOND = 10;
  private final static int MICROSECOND = 11;
  private final static int NANOSECOND = 12;
  
  /**
   * Keys are all lowercase because evaluate lowercases the requested part before lookup; for
   * example 'YYYY' becomes 'yyyy' and maps to YEAR.
   */
  private static Hashtable DATE_PART_CODES = new Hashtable();
  static
  {
    // Date part names and their abbreviations
    DATE_PART_CODES.put("year", YEAR);

    DATE_PART_CODES.put("yy", YEAR);
    DATE_PART_CODES.put("yyyy", YEAR);
    
    DATE_PART_CODES.put("quarter", QUARTER);
    DATE_PART_CODES.put("qq",      QUARTER);
    DATE_PART_CODES.put("q",       QUARTER);

    DATE_PART_CODES.put("month", MONTH);
    DATE_PART_CODES.put("mm", MONTH);
    DATE_PART_CODES.put("m",  MONTH);
    
    DATE_PART_CODES.put("dayofyear", DAY_OF_YEAR);
    DATE_PART_CODES.put("dy", DAY_OF_YEAR);
    DATE_PART_CODES.put("y",  DAY_OF_YEAR);
    
    DATE_PART_CODES.put("day", DAY);
    DATE_PART_CODES.put("dd", DAY);
    DATE_PART_CODES.put("d",  DAY);
    
    DATE_PART_CODES.put("week", WEEK);
    DATE_PART_CODES.put("wk",   WEEK);
    DATE_PART_CODES.put("ww",   WEEK);
    
    DATE_PART_CODES.put("weekday", WEEKDAY);
    DATE_PART_CODES.put("dw",      WEEKDAY);
    
    DATE_PART_CODES.put("hour", HOUR);
    DATE_PART_CODES.put("hh",   HOUR);
    
    DATE_PART_CODES.put("minute", MINUTE);
    DATE_PART_CODES.put("mi",     MINUTE);
    DATE_PART_CODES.put("n",      MINUTE);
    
    DATE_PART_CODES.put("second", SECOND);
    DATE_PART_CODES.put("ss",     SECOND);
    DATE_PART_CODES.put("s",      SECOND);
    
    DATE_PART_CODES.put("millisecond", MILLISECOND);
    DATE_PART_CODES.put("ms",          MILLISECOND);
    
    DATE_PART_CODES.put("microsecond", MICROSECOND);
    DATE_PART_CODES.put("mcs",         MICROSECOND);
    
    DATE_PART_CODES.put("nanosecond", NANOSECOND);
    DATE_PART_CODES.put("ns",         NANOSECOND);
  }
  
  public DateDiffFunction()
  {
    super("DATEDIFF", -5, 3, 3);
  }
  
  public Object evaluate(EvalContext ec, Object[] objs) throws Exception
  {
    checkArguments(objs);

    // Dates are checked for null before the date part, so a null part together with a null date
    // returns null instead of raising the quoting error.
    if (isNull(objs[1])  || isNull(objs[2]) )
    {
      return null;
    }
    
    // Each date is converted with a DateCalculator built from 0L passed as the fallback.
    DateCalculator start_date = converter.toDate(objs[1], new DateCalculator(0L));
    DateCalculator end_date   = converter.toDate(objs[2], new DateCalculator(0L));
    
    if (isNull(objs[0]))
    {
      throw FunctionError.error("Function", FunctionError.localize("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[] { getName() });
    }
    
    String start_date_part = converter.toText(objs[0], "").toLowerCase();
    int part_code = -1;
    if (DATE_PART_CODES.containsKey(start_date_part))
    {
      part_code = ((Integer)DATE_PART_CODES.get(start_date_part)).intValue();
    }
    
    // Each case passes a unit to diff; dayofyear, day and weekday all pass 0, so 'dy', 'dd' and
    // 'dw' return the same count.
    switch (part_code)
    {
    case -1:  throw FunctionError.error("Function", FunctionError.format("Invalid date part string [{0}],", new Object[] { start_date_part }), new Object[0]);
    case 0: return end_date.diff(start_date, 8);
    case 1: return end_date.diff(start_date, 7);
    case 2: return end_date.diff(start_date, 6);
    case 3: return end_date.diff(start_date, 0);
    case 4: return end_date.diff(start_date, 0);
    case 5: return end_date.diff(start_date, 5);
    case 6: return end_date.diff(start_date, 0);
    case 7: return end_date.diff(start_date, 1);
    case 8: return end_date.diff(start_date, 2);
    case 9: return end_date.diff(start_date, 3);
    case 10: return end_date.diff(start_date, 4);
    // Microsecond and nanosecond names are recognized by the table but rejected here, so they fail
    // with their own message rather than as an invalid part.
    case 11: throw FunctionError.error("Function", FunctionError.localize("Microsecond is not yet supported."), new Object[0]);
    case 12: throw FunctionError.error("Function", FunctionError.localize("Nanosecond is not yet supported."), new Object[0]);
    }
    
    // Every value the table holds, plus -1, has a case, so this is reached only if a new code is
    // added to the table without a matching case.
    return null;
  }
}
