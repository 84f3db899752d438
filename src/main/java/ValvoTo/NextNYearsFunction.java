/*
 * Supplies the NEXT_N_YEARS range as two DATETIME values converted by the dialect: midnight on
 * January 1 of next year, up to midnight on January 1 of the year offset years after that.
 */
package ValvoTo;

class NextNYearsFunction extends DateRangeBase {

	public NextNYearsFunction(Database database) {
		super(database);
	}

	@Override
	public String getName() {
		return "NEXT_N_YEARS";
	}

	@Override
	public ColumnRef getStart() {
		// Example: in year Y with offset 3, start is January 1 of Y+1 and getEnd gives January 1
		// of Y+4; offset 0 makes both ends equal.
		DateCalculator now = new DateCalculator();
		now.addYears(1);
		DateCalculator startOfYear = new DateCalculator(now.getYear(), 1, 1, 0, 0, 0);
		return new ColumnRef(DataType.DATETIME, this.dialect.getValueConverter().convert(startOfYear));
	}

	@Override
	public ColumnRef getEnd() {
		DateCalculator now = new DateCalculator();
		now.addYears(1 + this.offset);
		DateCalculator startOfYear = new DateCalculator(now.getYear(), 1, 1, 0, 0, 0);
		return new ColumnRef(DataType.DATETIME, this.dialect.getValueConverter().convert(startOfYear));
	}
}
