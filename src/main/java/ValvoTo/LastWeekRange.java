package ValvoTo;

/**
 * The date literal L_LAST_WEEK: the week before this one (weeks start on Sunday),
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class LastWeekRange extends DateRangeBase {
  public LastWeekRange(Database database) { super(database); }

  @Override
  public String getName() { return "LAST_WEEK"; }

  @Override
  public ColumnRef getStart() { return bound(-1); }

  @Override
  public ColumnRef getEnd() { return bound(0); }

  /** Midnight at the start of the week that is k weeks from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    date.addDays(-date.getDayOfWeek());
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0).addDays(7 * k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
