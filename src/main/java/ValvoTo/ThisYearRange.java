package ValvoTo;

/**
 * The date literal L_THIS_YEAR: this year,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class ThisYearRange extends DateRangeBase {
  public ThisYearRange(Database database) { super(database); }

  @Override
  public String getName() { return "THIS_YEAR"; }

  @Override
  public ColumnRef getStart() { return bound(0); }

  @Override
  public ColumnRef getEnd() { return bound(1); }

  /** Midnight at the start of the year that is k years from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), 1, 1, 0, 0, 0).addYears(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
