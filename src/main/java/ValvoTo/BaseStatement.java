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
        this.logger = session == null ? null : session.getContext();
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
        this.params = parameters;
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
        resolveTransaction();
    }

    protected void beforeExecute() throws Exception {
    }

    /** The work of a run; by default the statement's data set. */
    protected DataSet executeStatement() throws Exception {
        return execute();
    }

    protected DataSet afterExecute(DataSet result) throws Exception {
        return finishResult(result);
    }

    // ---- CACHE statement support ----

    /** Where the statement logs: the configuration's context. */
    protected ExecutionContext logger;
    /** The handle the statement last prepared on a data context. */
    protected DataStatement prepared;
    /** The parameter values of the current run (as getParameters). */
    protected ItemList params;
    /** Whether validate checks that the provider allows the CACHE operation. */
    protected boolean cacheEnabled;
    /** The mode the replication log records an unparsed statement's run with (ReplicationLogger.log). */
    protected int replicationMode;
    /** Values bound to the statement ahead of its run, e.g. those of the statement that runs it. */
    private ItemList paramValues;

    public void setConfig(Config config) { setSession(config); }

    public void setCommandType(int commandType) { this.commandType = commandType; }

    public void setMaxRows(int maxRows) { setLimit(maxRows); }

    /** The values set with setParamValues, else those of the current run. */
    public ItemList getParamValues() { return paramValues != null ? paramValues : params; }

    public void setParamValues(ItemList values) { this.paramValues = values; }

    /** Runs the statement with parameter values (see execute(ItemList)). */
    public DataSet executeQuery(ItemList values) throws Exception { return execute(values); }

    /** Gets what the run needs (a transaction's context, a connection) before it runs; called by setUp. */
    protected void resolveTransaction() throws Exception {
    }

    /** The result of a run as the caller gets it; called by afterExecute. */
    protected DataSet finishResult(DataSet result) throws Exception {
        return result;
    }

    /** The key listeners (Config.getStatementListener) get with a run's result: the statement's kind and connection. */
    protected String getChangeCaptureEnabledKey() {
        return getClass().getSimpleName() + "|" + (config == null ? "" : config.getLogId());
    }

    /** Writes statements as SQL text, e.g. for messages. */
    public interface Rewriter {
        String rewriteDataStatement(SqlNode statement) throws Exception;
    }

    public Rewriter getRewriter() {
        return statement -> SqlFormatter.format(statement);
    }
}
