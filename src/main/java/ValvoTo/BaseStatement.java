package ValvoTo;

import java.util.Hashtable;

/**
 * Base of the statements that the driver runs itself (table reads, CACHE, REPLICATE): the
 * configuration they run under, their parsed query and the data set they build from it.
 */
public abstract class BaseStatement {
    protected Config config;
    protected NameParser statement;
    /** The mode (command type) of the current run. */
    protected int commandType;

    public Config getConfig() { return config; }

    public NameParser getQuery() { return statement; }

    public void setQuery(NameParser query) { this.statement = query; this.query = query; }

    /** The columns of the tables the query names, read through the configuration, keyed by lower-case table name. */
    public Hashtable<String, CacheEntry> getTableInfos() throws Exception {
        Hashtable<String, CacheEntry> tables = new Hashtable<String, CacheEntry>();
        if (config == null || statement == null || statement.getSqlNode() == null) return tables;
        for (TableRef t : FunctionNames.collectTables(statement.getSqlNode())) {
            tables.put(DriverUtils.normalize(t.getName()), new CacheEntry(config.getColumns(t.getSchema(), t.getTable(), t.getName())));
        }
        return tables;
    }

    /** The result when there is nothing to read. */
    protected DataSet createEmptyPlan() throws Exception {
        throw new SqlException("Statement", "The statement has no result.");
    }

    /** The data set of the statement for the given parameter values. */
    public DataSet buildPlan(ItemList parameters) throws Exception {
        return createEmptyPlan();
    }

    /** Runs the statement in a mode (command type) and gives its result. */
    public DataSet execute(int mode) throws Exception {
        this.commandType = mode;
        return execute();
    }

    protected DataSet execute() throws Exception {
        return buildPlan(null);
    }

    /** Drops the parsed query; subclasses close what they opened and call this. */
    public void close() throws Exception {
        statement = null;
    }

    /** Releases the statement once its result is no longer read. */
    public void release() throws Exception {
        close();
    }

    /** The change event of a statement run on a connection; kind 1 is an insert, 2 an update, 3 a delete. */
    public static EventDispatcher.ChangeEvent newChangeEvent(Object source, NameParser statement, int kind) {
        return new EventDispatcher.ChangeEvent(source, statement, kind);
    }

    /** The bound query as the CACHE and REPLICATE statements read it: the same value as statement. */
    protected NameParser query;
    /** The configuration of the connection the statement runs on: the same object as config. */
    protected Config session;
    /** Whether validate checks that the provider allows the statement's operation. */
    protected boolean enforceAccess;
    /** When the current run started (System.currentTimeMillis). */
    protected long startTime;
    /** The most rows to read; -1 for no limit. */
    protected int maxRows = -1;
    protected ItemList parameters;
    protected NodeList<ParameterEntry> settings;
    protected ColumnFilter columnFilter;
    protected SqlConnection connection;

    public void setSession(Config session) {
        this.session = session;
        this.config = session;
    }

    public void bindQuery(NameParser query) {
        setQuery(query);
    }

    public void setLimit(int maxRows) { this.maxRows = maxRows; }

    public void setSettings(NodeList<ParameterEntry> settings) { this.settings = settings; }

    public void setColumnFilter(ColumnFilter filter) { this.columnFilter = filter; }

    public void setConnection(SqlConnection connection) { this.connection = connection; }

    /** The parameter values of the current run. */
    public ItemList getParameters() { return parameters; }

    /** Builds what the statement needs from its bound query; runs once after bindQuery. */
    public void prepare() {
    }

    /**
     * Runs the statement with parameter values: validate, setUp and beforeExecute, then
     * executeStatement, whose result afterExecute gives back.
     */
    public DataSet execute(ItemList parameters) throws Exception {
        this.parameters = parameters;
        this.startTime = System.currentTimeMillis();
        validate();
        setUp();
        beforeExecute();
        return afterExecute(executeStatement());
    }

    /** Checks the bound query before a run. */
    protected void validate() throws Exception {
        if (query == null && statement == null) {
            throw ErrorFactory.create("ExecutionException", "Invalid query [{0}].", new Object[]{"<NULL>"});
        }
    }

    /** Opens what a run needs. */
    protected void setUp() throws Exception {
    }

    protected void beforeExecute() throws Exception {
    }

    /** The work of a run; by default the statement's data set. */
    protected DataSet executeStatement() throws Exception {
        return execute();
    }

    protected DataSet afterExecute(DataSet result) throws Exception {
        return result;
    }
}
