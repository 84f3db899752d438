package ValvoTo;

/**
 * The date literal L_LAST_N_DAYS: the N days before today and today,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class LastNDaysRange extends DateRangeBase {
  public LastNDaysRange(Database database) { super(database); }

  @Override
  public String getName() { return "LAST_N_DAYS"; }

  @Override
  public ColumnRef getStart() { return bound(-this.offset); }

  @Override
  public ColumnRef getEnd() { return bound(1); }

  /** Midnight at the start of the day that is k days from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0).addDays(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
