package ValvoTo;

/**
 * Base of the statements that wrap a result cursor of a database: the cursor they hand on to and
 * the usage counts they record their rows in (none when tracker is null), under their name.
 */
abstract class BaseWrapper {
    protected final Database database;
    protected final ResultCursor delegate;
    protected final ResultFlags tracker;
    /** The name usage is counted under: the kind of statement. */
    protected final String name;

    protected BaseWrapper(Database database, ResultCursor cursor, ResultFlags tracker) {
        this.database = database;
        this.delegate = cursor;
        this.tracker = tracker;
        this.name = getClass().getSimpleName();
    }

    public Database getDatabase() {
        return database;
    }

    public ResultCursor getDelegate() {
        return delegate;
    }
}
