package ValvoTo;

/**
 * The date literal L_TODAY: today,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class TodayRange extends DateRangeBase {
  public TodayRange(Database database) { super(database); }

  @Override
  public String getName() { return "TODAY"; }

  @Override
  public ColumnRef getStart() { return bound(0); }

  @Override
  public ColumnRef getEnd() { return bound(1); }

  /** Midnight at the start of the day that is k days from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0).addDays(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
