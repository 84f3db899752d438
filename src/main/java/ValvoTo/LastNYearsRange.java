package ValvoTo;

/**
 * The date literal L_LAST_N_YEARS: the N years before this one,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class LastNYearsRange extends DateRangeBase {
  public LastNYearsRange(Database database) { super(database); }

  @Override
  public String getName() { return "LAST_N_YEARS"; }

  @Override
  public ColumnRef getStart() { return bound(-this.offset); }

  @Override
  public ColumnRef getEnd() { return bound(0); }

  /** Midnight at the start of the year that is k years from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), 1, 1, 0, 0, 0).addYears(k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
