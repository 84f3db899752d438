package ValvoTo;

/**
 * The date literal L_LAST_N_MONTHS: the N months before this one,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class LastNMonthsRange extends DateRangeBase {
  public LastNMonthsRange(Database database) { super(database); }

  @Override
  public String getName() { return "LAST_N_MONTHS"; }

  @Override
  public ColumnRef getStart() { return bound(-this.offset); }

  @Override
  public ColumnRef getEnd() { return bound(0); }

  /** Midnight at the start of the month that is k months from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), 1, 0, 0, 0).addMonths(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
