package ValvoTo;

/**
 * The date literal L_NEXT_N_MONTHS: the N months after this one,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class NextNMonthsRange extends DateRangeBase {
  public NextNMonthsRange(Database database) { super(database); }

  @Override
  public String getName() { return "NEXT_N_MONTHS"; }

  @Override
  public ColumnRef getStart() { return bound(1); }

  @Override
  public ColumnRef getEnd() { return bound(1 + this.offset); }

  /** Midnight at the start of the month that is k months from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), 1, 0, 0, 0).addMonths(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
