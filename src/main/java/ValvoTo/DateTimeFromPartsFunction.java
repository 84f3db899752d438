/*
 * Builds a date-time value from seven arguments: year, month, day, hour, minutes, seconds and
 * milliseconds. Each is converted to an int in turn and passed to a DateCalculator.
 */
package ValvoTo;

public class DateTimeFromPartsFunction extends ScalarFunction {
  public DateTimeFromPartsFunction() {
    super("DATETIMEFROMPARTS", 93, 7, 7);
  }

  @Override
  public Object computeValue(EvalContext context, Object[] args) throws Exception {
    // Runs before any indexing into args, which reads positions 0 to 6.
    checkArgs(args);

    int year;
    try {
      // Each part has its own try block, so a conversion failure raises a FunctionError that names
      // the bad part.
      year = NumberUtil.toInt(args[0], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Year is not a valid value."));
    }

    int month;
    try {
      month = NumberUtil.toInt(args[1], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Month is not a valid value."));
    }

    int day;
    try {
      day = NumberUtil.toInt(args[2], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Day is not a valid value."));
    }

    int hour;
    try {
      hour = NumberUtil.toInt(args[3], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Hour is not a valid value."));
    }

    int minutes;
    try {
      minutes = NumberUtil.toInt(args[4], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Minutes is not a valid value."));
    }

    int seconds;
    try {
      seconds = NumberUtil.toInt(args[5], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Seconds is not a valid value."));
    }

    int msec;
    try {
      msec = NumberUtil.toInt(args[6], 0);
    } catch (Exception e){
      throw FunctionError.create("Function", FunctionError.message("Milliseconds are not a valid value."));
    }

    // No range check happens here; the parts go to DateCalculator exactly as converted.
    return new DateCalculator(year, month, day, hour, minutes, seconds, msec);
  }
}
