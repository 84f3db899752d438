package ValvoTo;

/**
 * The date literal L_LAST_90_DAYS: the 90 days before today and today,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class Last90DaysRange extends DateRangeBase {
  public Last90DaysRange(Database database) { super(database); }

  @Override
  public String getName() { return "LAST_90_DAYS"; }

  @Override
  public ColumnRef getStart() { return bound(-90); }

  @Override
  public ColumnRef getEnd() { return bound(1); }

  /** Midnight at the start of the day that is k days from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0).addDays(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
