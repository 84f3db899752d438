package ValvoTo;

public class TimeFromPartsFunction extends FunctionBase implements FunctionInfo
{
  @Override
  public String describe()
  {
    return "<rsb:info " + "title='TIMEFROMPARTS(integer_hour, integer_minute, integer_seconds, integer_fractions, integer_precision)' "
      + "desc='Returns the time value for the specified time and with the specified precision.'>"
      + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
      + "<input name='hour' desc='The integer expression specifying the hour.' req='true'/>"
      + "<input name='minute' desc='The integer expression specifying the minute.' req='true'/>"
      + "<input name='seconds' desc='The integer expression specifying the seconds.' req='true'/>"
      + "<input name='fractions' desc='The integer expression specifying the fractions of the second.' req='true'/>"
      + "<input name='precision ' desc='The integer expression specifying the precision of the fraction.' req='true'/>"
      + "<output desc='The datetime value for the specified time and with the specified precision.' xs:type='datetime'/>" 
    + "</rsb:info>";
  }

	/**
	 * {@inheritDoc}
	 */
  @Override
  public String evaluate( String[] oParams) throws SqlException 
  {
		// We expect a certain number of parameters.
		if ( oParams.length != 5 ) 
    {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"You must set five parameters.");
		}

		// Parse out any integers we might have
		String sInt;

		// Extract the hour parameter.
		int iHour = 0;
		try {
			sInt = oParams[0];
			iHour = Integer.parseInt(sInt);
		} catch (Exception ex) {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"Hour is not a valid value.");
		}

		// Extract the minutes.
		int iMin = 0;
		try {
			sInt = oParams[1];
			iMin = Integer.parseInt(sInt);
		} catch (Exception ex) {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"Minutes is not a valid value.");
		}

		// Extract the seconds.
		int iSecs = 0;
		try {
			sInt = oParams[2];
			iSecs = Integer.parseInt(sInt);
		} catch (Exception ex) {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"Seconds is not a valid value.");
		}

		// Extract the milliseconds/fraction.
		int iMs = 0;
		try {
			sInt = oParams[3];
			iMs = Integer.parseInt(sInt);
		} catch (Exception ex) {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"Fraction is not valid.");
		}

		// Extract the precision.
		int iPrec = 0;
		try {
			sInt = oParams[4];
			iPrec = Integer.parseInt(sInt);
		} catch (Exception ex) {
			throw FunctionArgError.create(OsUtils.nameOf(this),
					"Precision parameter is not valid.");
		}

		// Verify that all of these numbers are within range.
		if (iHour < 0 || iHour > 23) {
			throw new SqlException ( OsUtils.nameOf(this),
					"Value of hour does not fall into the valid range.");
		}

		if (iMin < 0 || iMin > 59) {
			throw new SqlException (OsUtils.nameOf(this),
					"Value of minute does not fall into the valid range.");
		}
		if (iSecs < 0 || iSecs > 59) {
			throw new SqlException (OsUtils.nameOf(this),
					"Value of seconds does not fall into the valid range.");
		}
		if (iMs < 0) {
			throw new SqlException (OsUtils.nameOf(this),
					"Value of fraction does not fall into the valid range.");
		}
		if (iPrec < 0 || iPrec > 7) {
			throw new SqlException (OsUtils.nameOf(this),
					"Value of precision does not fall into the valid range.");
		}

		// The hours, minutes and seconds are easy.
		String sRet = iHour + ":" + iMin + ":" + iSecs;

		// Milliseconds need more processing since it involves precision.
		String sMs = iMs + "";
		// Fraction 5 at precision 3 gives "500". Fraction 12345 at precision 3 gives "123". A
		// precision equal to the digit count keeps every digit.
		if ( iPrec > sMs.length() ) 
    {
			// Pad with trailing zeros up to the precision.
			int nCurLen = sMs.length();
			for (int i = iPrec - nCurLen; i > 0; i--) {
				sMs += "0";
			}
		} 
    else if ( iPrec > 0 ) 
    {
			// We want ONLY a certain number of digits.
			sMs = sMs.substring(0, iPrec);
		} 
    else 
    {
			// We need no milliseconds.
			sMs = "";
		}

		// The dot is added only when fraction digits remain, so precision 0 ends at the seconds.
		if (sMs.length() > 0) {
			sRet += "." + sMs;
		}

		return sRet;
	}
}
