package ValvoTo;

/**
 * Base of the statements that the driver runs itself (table reads, CACHE, REPLICATE): the
 * configuration they run under, their parsed query and the data set they build from it.
 */
public abstract class BaseStatement {
    protected Config config;
    protected NameParser statement;

    public Config getConfig() { return config; }

    public NameParser getQuery() { return statement; }

    public void setQuery(NameParser query) { this.statement = query; }

    /** The result when there is nothing to read. */
    protected DataSet createEmptyPlan() throws Exception {
        throw new SqlException("Statement", "The statement has no result.");
    }

    /** The data set of the statement for the given parameter values. */
    public DataSet buildPlan(ItemList parameters) throws Exception {
        return createEmptyPlan();
    }

    /** The change event of a statement run on a connection; kind 1 is an insert, 2 an update, 3 a delete. */
    public static EventDispatcher.ChangeEvent newChangeEvent(Object source, NameParser statement, int kind) {
        return new EventDispatcher.ChangeEvent(source, statement, kind);
    }
}
