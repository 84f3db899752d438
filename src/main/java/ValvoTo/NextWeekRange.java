package ValvoTo;

class NextWeekRange extends DateRangeBase {
  public NextWeekRange(Database database) { super(database); }
  
  @Override
  public String intervalName() { return "NEXT_WEEK"; }
  
  // Midnight of the first day of next week.
  @Override
  public ColumnRef rangeStart() {
    DateCalculator date = new DateCalculator();
    // Moves forward by 7 minus the day of week: with getDayOfWeek() = 3 it adds 4 days.
    date.addDays(7 - date.getDayOfWeek());
    DateCalculator midnight = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(midnight));
  }
  
  // Midnight of the first day of the week after next.
  @Override
  public ColumnRef rangeEnd() {
    DateCalculator date = new DateCalculator();
    // Always one week past rangeStart's day: for getDayOfWeek() = 3 that is 4 + 7 = 11 days ahead.
    date.addDays(7 - date.getDayOfWeek() + 7);
    DateCalculator midnight = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(midnight));
  }
}
