/*
 * Evaluates snowflake([dataCenterId][,workerId]): up to two arguments are converted with
 * OsUtils.toInt, each with 0 as its default. The next Snowflake id from OsUtils.nextSnowflakeId is
 * returned as a string, and getInfo supplies the descriptor text.
 */
package ValvoTo;

public class SnowflakeFunction
extends BaseFormatter implements FunctionInfo {
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | snowflake([dataCenterId][,workerId])]' desc='Get next Snowflake unique Id.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><input name='dataCenterId' desc='The Data Center Id.' def='0' /><input name='workerId' desc='The Worker Id.' def='0' /><output desc='The next Snowflake unique Id.'/></rsb:info>";
  }

  @Override
  public String evaluate(String name, String[] args)
  throws SqlException {
    int i = 0;
    int j = 0;
    // Missing arguments or a null array keep both ids at 0.
    if (args != null) {
      if (args.length > 0) {
        i = OsUtils.toInt(args[0], i);
      }
      if (args.length > 1) {
        j = OsUtils.toInt(args[1], j);
      }
    }
    return OsUtils.asString(OsUtils.nextSnowflakeId(i, j));
  }
}
