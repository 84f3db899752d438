package ValvoTo;

/**
 * A date literal such as L_NEXT_WEEK() or L_NEXT_N_YEARS(3): a range of datetimes from a start
 * (inclusive) to an end (exclusive), given as literals in the provider's datetime format. A range
 * gives its name and bounds under one of the two names of each pair; each reads the other.
 */
abstract class DateRangeBase implements Cloneable {
    /** Formats the bounds for the database. */
    protected final Source database;
    protected final Source dialect;
    /** The N of the N-ranges, set from the literal's argument. */
    protected int offset = 1;

    protected DateRangeBase(Database database) {
        this.database = new Source(database);
        this.dialect = this.database;
    }

    public String getName() {
        return intervalName();
    }

    public String intervalName() {
        return getName();
    }

    public ColumnRef getStart() {
        return rangeStart();
    }

    public ColumnRef rangeStart() {
        return getStart();
    }

    public ColumnRef getEnd() {
        return rangeEnd();
    }

    public ColumnRef rangeEnd() {
        return getEnd();
    }

    public void setParameter(int n) {
        this.offset = n;
    }

    public int getParameter() {
        return offset;
    }

    /** A copy that takes its own parameter, leaving the shared range as it is. */
    public DateRangeBase copy() {
        try {
            return (DateRangeBase) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The database of the range and the datetime format its literals take. */
    protected static final class Source {
        private final Database database;

        Source(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }

        public Source getDateFormatter() {
            return this;
        }

        public Source getValueConverter() {
            return this;
        }

        /** The datetime as text in the provider's SourceDatetimeStringFormat. */
        public String format(DateCalculator date) {
            return date.format(MysqlProvider.capabilities.getString(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd HH:mm:ss"));
        }

        public String convert(DateCalculator date) {
            return format(date);
        }
    }
}
