package ValvoTo;

/**
 * The date literal L_NEXT_N_DAYS: the N days after today,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class NextNDaysRange extends DateRangeBase {
  public NextNDaysRange(Database database) { super(database); }

  @Override
  public String getName() { return "NEXT_N_DAYS"; }

  @Override
  public ColumnRef getStart() { return bound(1); }

  @Override
  public ColumnRef getEnd() { return bound(1 + this.offset); }

  /** Midnight at the start of the day that is k days from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0).addDays(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
