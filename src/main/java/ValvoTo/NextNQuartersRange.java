package ValvoTo;

/**
 * The date literal L_NEXT_N_QUARTERS: the N quarters after this one,
 * from midnight of its first day up to (not including) the midnight that follows it.
 */
class NextNQuartersRange extends DateRangeBase {
  public NextNQuartersRange(Database database) { super(database); }

  @Override
  public String getName() { return "NEXT_N_QUARTERS"; }

  @Override
  public ColumnRef getStart() { return bound(1); }

  @Override
  public ColumnRef getEnd() { return bound(1 + this.offset); }

  /** Midnight at the start of the quarter that is k quarters from the current one. */
  private ColumnRef bound(int k) {
    DateCalculator date = new DateCalculator();
    DateCalculator start = new DateCalculator(date.getYear(), (date.getMonth() - 1) / 3 * 3 + 1, 1, 0, 0, 0).addMonths(3 * k);
    return new ColumnRef(DataType.DATETIME, database.getDateFormatter().format(start));
  }
}
