package ValvoTo;

/**
 * The date literal L_THIS_MONTH: this month,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class ThisMonthRange extends DateRangeBase {
  public ThisMonthRange(Database database) { super(database); }

  @Override
  public String getName() { return "THIS_MONTH"; }

  @Override
  public ColumnRef getStart() { return bound(0); }

  @Override
  public ColumnRef getEnd() { return bound(1); }

  /** Midnight at the start of the month that is k months from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), date.getMonth(), 1, 0, 0, 0).addMonths(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
