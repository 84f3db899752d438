package ValvoTo;

/**
 * The date literal L_YESTERDAY: yesterday,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class YesterdayRange extends DateRangeBase {
  public YesterdayRange(Database database) { super(database); }

  @Override
  public String getName() { return "YESTERDAY"; }

  @Override
  public ColumnRef getStart() { return bound(-1); }

  @Override
  public ColumnRef getEnd() { return bound(0); }

  /** Midnight at the start of the day that is k days from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0).addDays(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
