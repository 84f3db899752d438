package ValvoTo;

import java.util.Hashtable;

/**
 * Implements DATEADD. It adds a signed count of one date part to a parsed datetime and returns the
 * result, formatted when a format is given.
 */
public class DateAddFunction extends FunctionBase implements FunctionInfo
{
  
  /**
	* Date part indicating year.
	*/
	private static final int YEAR = 0;

	/**
	* Date part indicating quarter.
	*/
	private static final int QUARTER = 1;

	/**
	* Date part indicating month.
	*/
	private static final int MONTH = 2;

	/**
	* Date part indicating day of year.
	*/
	private static final int DAY_OF_YEAR = 3;

	/**
	* Date part indicating day.
	*/
	private static final int DAY = 4;

	/*
	* Date part indicating week.
	*/
	private static final int WEEK = 5;

	/**
	* Date part indicating weekday.
	*/
	private static final int WEEKDAY = 6;

	/**
	* Date part indicating hour.
	*/
	private static final int HOUR = 7;

	/**
	* Date part indicating minute.
	*/
	private static final int MINUTE = 8;

	/**
	* Date part indicating seconds.
	*/
	private static final int SECOND = 9;

	/**
	* Date part indicating milliseconds.
	*/
	private static final int MILLISECOND = 10;

	/**
	* Date part indicating microseconds.
	*/
	private static final int MICROSECOND = 11;

	/**
	* Date part indicating nanoseconds.
	*/
	private static final int NANOSECOND = 12;

	/**
	* A <code>Map</code> containing the string representation
	* of the different date parts. In most cases, one can provide
	* the date part in multiple ways (e.g., yyyy means year as does yy).
	* The map is keyed by that string representation, yielding the
	* corresponding constant.
	*/
	private static Hashtable DATE_PART_CODES = new Hashtable();

  /**
   * Filled once at class load. Keys are lower case because evaluate lower-cases the part before
   * the lookup, so matching ignores case. Several aliases map to the same constant.
   */
  static
  {
    DATE_PART_CODES.put("year",        new Integer(YEAR));
    DATE_PART_CODES.put("yy",          new Integer(YEAR));
    DATE_PART_CODES.put("yyyy",        new Integer(YEAR));
    DATE_PART_CODES.put("quarter",     new Integer(QUARTER));
    DATE_PART_CODES.put("qq",          new Integer(QUARTER));
    DATE_PART_CODES.put("q",           new Integer(QUARTER));
    DATE_PART_CODES.put("month",       new Integer(MONTH));
    DATE_PART_CODES.put("mm",          new Integer(MONTH));
    DATE_PART_CODES.put("m",           new Integer(MONTH));
    DATE_PART_CODES.put("dayofyear",   new Integer(DAY_OF_YEAR));
    DATE_PART_CODES.put("dy",          new Integer(DAY_OF_YEAR));
    // "y" selects day of year, not year; only "year", "yy" and "yyyy" select YEAR.
    DATE_PART_CODES.put("y",           new Integer(DAY_OF_YEAR));
    DATE_PART_CODES.put("day",         new Integer(DAY));
    DATE_PART_CODES.put("dd",          new Integer(DAY));
    DATE_PART_CODES.put("d",           new Integer(DAY));
    DATE_PART_CODES.put("week",        new Integer(WEEK));
    DATE_PART_CODES.put("wk",          new Integer(WEEK));
    DATE_PART_CODES.put("ww",          new Integer(WEEK));
    DATE_PART_CODES.put("weekday",     new Integer(WEEKDAY));
    DATE_PART_CODES.put("dw",          new Integer(WEEKDAY));
    DATE_PART_CODES.put("hour",        new Integer(HOUR));
    DATE_PART_CODES.put("hh",          new Integer(HOUR));
    DATE_PART_CODES.put("minute",      new Integer(MINUTE));
    DATE_PART_CODES.put("mi",          new Integer(MINUTE));
    DATE_PART_CODES.put("n",           new Integer(MINUTE));
    DATE_PART_CODES.put("second",      new Integer(SECOND));
    DATE_PART_CODES.put("ss",          new Integer(SECOND));
    DATE_PART_CODES.put("s",           new Integer(SECOND));
    DATE_PART_CODES.put("millisecond", new Integer(MILLISECOND));
    DATE_PART_CODES.put("ms",          new Integer(MILLISECOND));
    DATE_PART_CODES.put("microsecond",      new Integer(MICROSECOND));
    DATE_PART_CODES.put("mcs",          new Integer(MICROSECOND));
    DATE_PART_CODES.put("nanosecond",      new Integer(NANOSECOND));
    DATE_PART_CODES.put("ns",          new Integer(NANOSECOND));
  }
  
  /**
  * {@inheritDoc}
  */
  @Override
  public String describe()
  {
    return "<rsb:info "
      + "title='DATEADD (datepart , integer_number , date [, dateformat])' "
      + "desc='Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the date.'>"
      + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
      + "<input name='datepart' desc='The part of the date to add the specified number to. The valid values and abbreviations are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/>"
      + "<input name='number' desc='The number to be added.' req=true/>"
      + "<input name='date' desc='The expression of the datetime data type.' />"
      + "<input name='dateformat' desc='The optional output date format.' />"
      + "<output desc='The new date.' xs:type='date'/>"
    + "</rsb:info>";
  }
  
  /**
	* {@inheritDoc}
	*/
  @Override
  public String evaluate(String[] oParams) throws SqlException
  {
		// Three or four parameters are accepted: date part, number, date and an optional output
		// format.
		if (oParams.length < 3) 
    {
			throw FunctionArgError.create(OsUtils.nameOf(this), "You must set one parameter.");
		}
    else if (oParams.length > 4) 
    {
			throw FunctionArgError.create(OsUtils.nameOf(this), "You must set one parameter.");
		}

		// Parse out the number.
		int iNumber = 0;
		try 
    {
			// The count must parse as an int. Non-numeric text, a value outside the int range, or
			// null is rejected here.
			iNumber = Integer.parseInt(oParams[1]);
		} 
    catch (Exception ex) 
    {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"You must provide an integer. Provided [{0}].", oParams[1]);
		}

		// Parse out the datetime.
		DateCalculator oDate;
		try 
    {
			oDate = DateCalculator.parse(oParams[2]);
		} 
    catch (Exception ex) 
    {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"The value is not a valid datetime. Provided [{0}].",
					oParams[2]);
		}

		// Grab the output format.
		String sOutputFormat = null;
		if (oParams.length > 3) {
			sOutputFormat = oParams[3];
		}

		// Grab the date part string.
		String sPart = oParams[0] == null ? "" : oParams[0].toLowerCase();

		// Now match the date part string to the corresponding constant.
		Object oCode;
		// -1 matches no case, so any unknown part string reaches the default error.
		int iCode = -1;
		if (DATE_PART_CODES.containsKey(sPart)) {
			oCode = DATE_PART_CODES.get(sPart);
			iCode = ((Integer) oCode).intValue();
		}

		// Depending on the part type, add the specified number of that
		// particular part to the given date.
		switch (iCode)
		{
		case YEAR:
			oDate.addYears(iNumber);
			break;
		case QUARTER:
			// One quarter is three months, so 2 quarters adds 6 months.
			oDate.addMonths(iNumber*3);
			break;
		case MONTH:
			oDate.addMonths(iNumber);
			break;
		case DAY:
			oDate.addDays(iNumber);
			break;
		case DAY_OF_YEAR:
			// Day of year adds plain days, the same as DAY.
			oDate.addDays(iNumber);
			break;
		case WEEK:
			// One week is seven days, so 3 weeks adds 21 days.
			oDate.addDays(iNumber*7);
			break;
		case WEEKDAY:
			oDate.addDays(iNumber);	// what is weekday?
			break;
		case HOUR:
			oDate.addHours(iNumber);
			break;
		case MINUTE:
			oDate.addMinutes(iNumber);
			break;
		case SECOND:
			oDate.addSeconds(iNumber);
			break;
		case MILLISECOND:
      oDate.addMilliseconds(iNumber);
			break;
		case MICROSECOND:
      throw FunctionArgError.create("dateadd", "Microsecond is not yet supported."); // TBD
		case NANOSECOND:
      throw FunctionArgError.create("dateadd", "Nanosecond is not yet supported."); // TBD
		default:
			throw FunctionArgError.create("dateadd", "Invalid date part string [{0}].", sPart);
		}
		// With no format, the calculator's default string form is returned.
		if ( sOutputFormat != null )
      return oDate.format( sOutputFormat );
    return oDate.toString();
  }
}
