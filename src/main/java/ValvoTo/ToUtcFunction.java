/*
 * Formats an attribute value as a UTC date. Optional output and input formats are read from the
 * parameters, the value is parsed in the UTC zone and then formatted, and any failure is rethrown
 * as a SqlException named after this formatter.
 */
package ValvoTo;

public class ToUtcFunction extends AttributeFormatter implements FunctionInfo
{
  @Override
  public String describe()
  {
    return "<rsb:info " + "title='[rss:attr | toutc([outputformat][, inputformat])]' "
      + "desc='Returns the date specified by the attribute value converted to UTC and formatted as specified by the outputformat parameter if one was provided.'>"
      + "<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
      + "<input name='outputformat' desc='The optional format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), and file (Windows file time), MM/dd/yy, etc.' default=' ' />"
      + "<output desc='The date converted to UTC and formatted as specified.'/>" + "</rsb:info>";
  }

  @Override
  public String format(String strValue, String[] params) throws SqlException
  {
    try
    {
      // Parameters (optional)
      // [0] output format
      // [1] input format
      String strInFormat = null;
      String strOutFormat = null;

      if (params != null)
      {
        if (params.length > 0)
        {
          strOutFormat = params[0];
        }

        if (params.length > 1)
        {
          strInFormat = params[1];
        }

        // An empty or missing output format falls back to the input format, so toutc('',
        // 'MM/dd/yy') also prints in MM/dd/yy form. When params is null, both formats stay null.
        if (OsUtils.isNullOrEmpty(strOutFormat))
          strOutFormat = strInFormat; // default to parse format
      }

      return OsUtils.parseDate(strValue, DateCalculator.utcZone(), strInFormat).formatValue(strOutFormat, true);
    }
    catch (Exception ex)
    {
      // Only the message is kept; the caught exception is not passed on as a cause.
      throw new SqlException (OsUtils.nameOf(this), OsUtils.messageOf(ex));
    }
  }

}
