/*
 * Implements a JDBC Connection whose statements all run through one DataContext built from a
 * Config. open builds the Config and log, then either connects directly or borrows from a pool
 * keyed by every property. A borrowed connection is returned as a new MysqlConnection that shares
 * the pooled connection's config, context and log and owns the PooledConnection handle. Statements
 * created here go into a shared list: execute and each transaction call first make every listed
 * statement buffer its open result, and close closes them all. execute tries, in order: driver-run
 * CACHE/REPLICATE/CHECKCACHE, system procedures, system tables, the information schema, the
 * offline cache, engine DML, and last the live DataContext.
 */
package ValvoTo;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The java.sql.Connection of the driver, over the DataContext that MysqlProvider.createMetadata
 * makes from the connection's properties (a Config). With UseConnectionPooling the DataContext
 * comes from a ConnectionPool of open connections, and close() hands it back to the pool.
 */
public class MysqlConnection implements Connection {
    /**
     * Matches the statements the driver runs itself, with group 1 holding the keyword. (?is) makes
     * the match case-insensitive and lets . cross newlines, so a lowercase cache followed by a
     * newline and a query matches. The \b keeps a word such as CACHED from matching.
     */
    private static final Pattern OWN = Pattern.compile("(?is)^\\s*(CACHE|REPLICATE|CHECKCACHE)\\b.*");
    /**
     * Matches procedure calls, with or without JDBC escape braces: {call p(?)} and exec p both
     * match, but call(...) does not, because whitespace must follow the keyword.
     */
    private static final Pattern CALL = Pattern.compile("(?is)^\\s*\\{?\\s*(call|exec|execute)\\s.*");

    private final Config config;
    private final DataContext context;
    private final ConnectionLog log;
    /**
     * Null for a direct connection; when set, close releases this handle instead of closing the
     * context.
     */
    private final ConnectionPool.PooledConnection pooled;
    /**
     * Open statements made by this connection, which statementClosed removes. Loops walk a copy,
     * so a removal during the loop cannot disturb it.
     */
    private final List<MysqlStatement> statements = Collections.synchronizedList(new ArrayList<MysqlStatement>());
    /**
     * autoCommit and readOnly are local state. readOnly is never sent to the server.
     */
    private boolean closed, autoCommit = true, readOnly;
    /**
     * Starts at REPEATABLE_READ without asking the server.
     */
    private int isolation = TRANSACTION_REPEATABLE_READ;
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private Map<String, Class<?>> typeMap = new HashMap<>();

    /**
     * Instances come only from connect, which makes a physical connection, and from open, which
     * wraps a pooled physical connection and shares its config, context and log.
     */
    private MysqlConnection(Config config, DataContext context, ConnectionLog log, ConnectionPool.PooledConnection pooled) {
        this.config = config;
        this.context = context;
        this.log = log;
        this.pooled = pooled;
    }

    /** Opens a connection with the given properties (the URL's pairs over the Properties given). */
    static Connection open(Properties props) throws SQLException {
        Config config = new Config(props);
        ConnectionLog log;
        // The log is opened before connecting so that connect can report failures. A failure to
        // open the log surfaces as an SQLException.
        try {
            log = ConnectionLog.open(config, config.getLogId());
        } catch (Exception ex) {
            throw toSql(ex);
        }
        config.setLogger(log);
        // Without pooling, each call makes a new physical connection that close will shut.
        if (!config.getBooleanProperty("UseConnectionPooling", false)) {
            return connect(config, log, null);
        }
        // Pool key: every property as lowercase name=value followed by ';'. Server=db and
        // Port=3306 give server=db;port=3306;, so any differing value leads to a different pool.
        StringBuilder key = new StringBuilder();
        for (String name : config.getPropertyNames()) {
            key.append(name.toLowerCase()).append('=').append(config.getProperty(name)).append(';');
        }
        // The factory builds a fresh Config from the same props for each physical connection, but
        // every such connection writes to the log opened by this call. The numbers 100, 1, 60 and
        // 60 are passed alongside PoolMaxSize, PoolMinSize, PoolIdleTimeout and PoolWaitTime.
        ConnectionPool pool = ConnectionPool.forKey(key.toString(), () -> {
                    Config own = new Config(props);
                    own.setLogger(log);
                    return connect(own, log, null);
                },
                OsUtils.parseInt(config.getProperty("PoolMaxSize"), 100), OsUtils.parseInt(config.getProperty("PoolMinSize"), 1),
                OsUtils.parseInt(config.getProperty("PoolIdleTimeout"), 60), OsUtils.parseInt(config.getProperty("PoolWaitTime"), 60),
                log == null ? null : log.getSink());
        try {
            ConnectionPool.PooledConnection pc = pool.acquire();
            // The pool holds MysqlConnection objects made by connect with a null handle. The
            // caller gets a new wrapper carrying pc, so closing the wrapper releases pc instead of
            // closing the shared context.
            MysqlConnection physical = (MysqlConnection) pc.getConnection();
            return new MysqlConnection(physical.config, physical.context, physical.log, pc);
        } catch (Exception ex) {
            throw toSql(ex);
        }
    }

    /** Makes the provider's DataContext for the properties and opens it, after InitiateOAuth has its token. */
    private static MysqlConnection connect(Config config, ConnectionLog log, ConnectionPool.PooledConnection pooled) throws SQLException {
        // The provider's capabilities are copied for each connection, so whatever is done through
        // this ProviderContext stays out of the static MysqlProvider.capabilities.
        PropertyBag capabilities = new PropertyBag();
        capabilities.putAll(MysqlProvider.capabilities);
        DataContext context = MysqlProvider.createMetadata(config, new ProviderContext("MySQL", capabilities));
        // The Config is wired to the context (capabilities, column lookup, data context) before
        // the token step and open, both of which receive the Config.
        config.setCapabilities(capabilities);
        config.setMetadata(context::getColumns);
        config.setDataContext(context);
        try {
            // The token is fetched before open. If either step fails, the failure is logged at
            // level 1 with the Server property and rethrown.
            GetAccessTokenAction.initiate(config);
            context.open();
        } catch (Exception ex) {
            if (log != null) log.logError(1, "Connecting to " + config.getProperty("Server") + " failed: " + OsUtils.getMessage(ex));
            throw toSql(ex);
        }
        if (log != null) log.log(1, "Connected to " + config.getProperty("Server") + ":" + config.getProperty("Port") + ".");
        return new MysqlConnection(config, context, log, pooled);
    }

    /** An error as the SQLException that the application sees; the driver's own keep their message. */
    static SQLException toSql(Exception ex) {
        // An SQLException passes through unchanged. Anything else is wrapped with its message, or
        // with its toString when the message is null, so a NullPointerException without a message
        // becomes java.lang.NullPointerException.
        if (ex instanceof SQLException) return (SQLException) ex;
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        return new SqlException("MySQL", message, ex);
    }

    Config getConfig() { return config; }

    DataContext getContext() { return context; }

    void log(int level, String message) {
        if (log != null) log.log(level, message);
    }

    /**
     * Guards the JDBC methods below. close sets closed in a finally block, so even a close that
     * threw leaves every guarded method failing.
     */
    void checkOpen() throws SQLException {
        if (closed) throw new SqlException("Connection", "The connection is closed.");
    }

    /** The kind of a statement by its first word, as the provider runs it; CALL is run as a procedure. */
    static StatementType kindOf(String sql) {
        // Procedure calls are checked first, so CALL never reaches the first-word switch.
        if (CALL.matcher(sql).matches()) return StatementType.UNPARSED;
        String s = sql.trim().replaceFirst("^\\(+", "");
        int end = 0;
        while (end < s.length() && Character.isLetter(s.charAt(end))) end++;
        String word = s.substring(0, end).toUpperCase();
        switch (word) {
            // REPLACE counts as an insert.
            case "INSERT": case "REPLACE": return StatementType.INSERT;
            case "UPDATE": return StatementType.UPDATE;
            case "DELETE": return StatementType.DELETE;
            case "SELECT": case "WITH": case "SHOW": case "DESCRIBE": case "DESC": case "EXPLAIN": case "VALUES": case "TABLE":
                return StatementType.SELECT;
            default: return StatementType.UNKNOWN;
        }
    }

    /**
     * The statement as the provider takes it: a CALL as unparsed text (a procedure call). With
     * QueryPassthrough (the default) the text is sent as written; the parsed form is kept when the
     * parser reads it as the same kind, else the text goes as a RawNode. Otherwise the driver's
     * engine parses it.
     */
    NameParser parse(String sql) throws Exception {
        StatementType kind = kindOf(sql);
        if (kind == StatementType.UNPARSED) {
            RawNode call;
            try {
                // The call is built against the Database property. If that throws, NameParser gets
                // only the text and a null node.
                call = ProcedureCall.of(sql, config.getProperty("Database"));
            } catch (Exception ex) {
                // a call the engine does not read takes its values in order
                call = null;
            }
            return new NameParser(sql, call, kind);
        }
        // With passthrough off, the engine's parse must succeed and its failure propagates. The
        // tree is then normalized against the static capabilities.
        if (!config.getBooleanProperty("QueryPassthrough", true)) {
            NameParser parsed = NameParser.parse(sql);
            QueryRewriter.normalize(parsed.getSqlNode(), MysqlProvider.capabilities);
            return parsed;
        }
        try {
            NameParser parsed = NameParser.parse(sql);
            // A parse of a different kind is dropped, so the kind found by kindOf always wins. If
            // the parser reads SHOW TABLES as something other than SELECT, the text goes raw.
            if (parsed.getStatementType() == kind) return parsed;
        } catch (Exception ex) {
            // MySQL statements that the engine does not read still run as written.
        }
        return new NameParser(sql, new RawNode(new SqlFormatter(sql), null), kind);
    }

    /**
     * Frees the connection for a statement: the result sets still open are read into memory, as
     * the server sends one reply at a time.
     */
    void detachResults() throws SQLException {
        checkOpen();
        for (MysqlStatement s : new ArrayList<>(statements)) {
            s.detachResult();
        }
    }

    /** Runs a statement with its parameters: a DataSet of rows or of the update count. */
    DataSet execute(String sql, ItemList params, int timeout) throws SQLException {
        // Detaching first frees the server for this reply before any branch runs.
        detachResults();
        log(2, "Executing: " + sql);
        try {
            // A null params becomes an empty ItemList in every branch except
            // SystemProcedureCall.run, which receives the null as it is.
            DataSet own = runOwnStatement(sql, params == null ? new ItemList() : params);
            if (own != null) return own;
            // Driver statements and system procedures are tried on the raw text before parsing, so
            // text the parser cannot read still reaches them.
            DataSet system = SystemProcedureCall.run(config, context, sql, params);
            if (system != null) return system;
            NameParser parsed = parse(sql);
            // System tables are checked ahead of the Offline and passthrough branches, so the
            // driver answers them in every mode.
            if (parsed.getQuery() != null && SystemProcedureCall.isSystemTable(parsed.getQuery().getFrom())) {
                return SystemProcedureCall.selectSystemTable(config, parsed, params == null ? new ItemList() : params);
            }
            StatementType kind = parsed.getStatementType();
            if (parsed.getQuery() != null && !config.getBooleanProperty("QueryPassthrough", true)
                    && SystemProcedureCall.isInformationSchemaTable(parsed.getQuery().getFrom())) {
                return SystemProcedureCall.selectInformationSchema(config, context, parsed);
            }
            // Only SELECTs go to the cache; in Offline mode other kinds still fall through to the
            // live context below.
            if (kind == StatementType.SELECT && config.getBooleanProperty("Offline", false)) {
                // Offline: queries are answered from the cache database that CACHE and REPLICATE fill
                DataContext cache = config.openDataContext(false);
                return cache.executeQuery(cache.prepare(new Command(parsed, 1)), params == null ? new ItemList() : params, 0);
            }

            // With passthrough on, DML skips this branch and is sent to the server as written.
            if (!config.getBooleanProperty("QueryPassthrough", true)
                    && (kind == StatementType.INSERT || kind == StatementType.UPDATE || kind == StatementType.DELETE)) {
                // the engine's INSERT, UPDATE and DELETE
                return new UpdateCommand().setCommand(config, parsed, params == null ? new ItemList() : params).run();
            }
            // Everything left, including UNKNOWN kinds and passthrough DML, is prepared on the
            // live context. A null prepared statement is reported as a connection that is not
            // open.
            DataStatement st = context.prepare(new ExecutableStatement(parsed, 1));
            if (st == null) throw new SqlException("Connection", "The connection is not open.");
            // A positive timeout is applied only when the prepared statement is a
            // ConnectionContext; zero or a negative value leaves it untouched.
            if (timeout > 0 && st instanceof ConnectionContext) ((ConnectionContext) st).setTimeout(timeout);
            return context.executeQuery(st, params == null ? new ItemList() : params, 0);
        } catch (Exception ex) {
            // Every failure is logged at level 1 and surfaced through toSql, so SQLExceptions keep
            // their identity.
            log(1, "Statement failed: " + OsUtils.getMessage(ex));
            throw toSql(ex);
        }
    }

    /**
     * CACHE, REPLICATE and CHECKCACHE run in the driver, on this connection's configuration: the
     * cache or destination database is the one of CacheLocation, CacheConnection and CacheDriver.
     * Null for any other statement.
     */
    private DataSet runOwnStatement(String sql, ItemList params) throws Exception {
        Matcher m = OWN.matcher(sql);
        // The whole text must match, and group 1 picks the executor.
        if (!m.matches()) return null;
        NameParser parsed = NameParser.parse(sql);
        if (m.group(1).equalsIgnoreCase("CHECKCACHE")) {
            // The parse is cast to CheckCacheStatement, so CHECKCACHE text that parses to another
            // node ends in a ClassCastException, which execute turns into an SQLException.
            return new CheckCacheExecutor(config).execute(context, (CheckCacheStatement) parsed.getSqlNode());
        }
        // Any other match is CACHE or REPLICATE. The statement is bound to the Config, given the
        // parse and prepared, and release runs even when execute throws.
        BaseStatement statement = m.group(1).equalsIgnoreCase("CACHE") ? new CacheStatement() : new ReplicateStatement();
        statement.setSession(config);
        statement.bindQuery(parsed);
        statement.prepare();
        try {
            return statement.execute(params);
        } finally {
            statement.release();
        }
    }

    /** The first value of the first row of a query. */
    Object queryValue(String sql) throws SQLException {
        // Runs through execute, so it detaches other results and goes through every routing
        // branch.
        DataSet ds = execute(sql, null, 0);
        try {
            // Null when there is no row.
            return ds.next() ? ds.getValue(0) : null;
        } catch (Exception ex) {
            throw toSql(ex);
        } finally {
            // A failure to close is only logged, so it never hides the value or the first error.
            try {
                ds.close();
            } catch (Exception ex) {
                log(1, "Closing a result failed: " + OsUtils.getMessage(ex));
            }
        }
    }

    /**
     * Removing a statement that is not in the list has no effect.
     */
    void statementClosed(MysqlStatement statement) { statements.remove(statement); }

    /**
     * Each created statement passes through here so that close and detachResults can reach it.
     */
    private <T extends MysqlStatement> T register(T statement) {
        statements.add(statement);
        return statement;
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        return register(new MysqlStatement(this));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return register(new MysqlPreparedStatement(this, sql));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        checkOpen();
        return register(new MysqlCallableStatement(this, sql));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException { checkOpen(); return sql; }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Returns early when the mode already matches, so the context is not touched. The field
        // changes only after the context accepts, so a failure leaves it as it was.
        if (this.autoCommit == autoCommit) return;
        try {
            transactions().setAutoCommit(autoCommit);
        } catch (Exception ex) {
            throw toSql(ex);
        }
        this.autoCommit = autoCommit;
    }

    private TransactionalConnection transactions() throws SQLException {
        // Detaches open results before any transaction command. A context that is not a
        // TransactionalConnection makes each transaction call fail with
        // SQLFeatureNotSupportedException.
        detachResults();
        if (!(context instanceof TransactionalConnection)) {
            throw new SQLFeatureNotSupportedException("The connection has no transactions.");
        }
        return (TransactionalConnection) context;
    }

    @Override
    public boolean getAutoCommit() throws SQLException { checkOpen(); return autoCommit; }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        // Commit and rollback need manual mode, and this is checked before any results are
        // detached.
        if (autoCommit) throw new SqlException("Connection", "commit() is not allowed in auto-commit mode.");
        try {
            transactions().commit();
        } catch (Exception ex) {
            throw toSql(ex);
        }
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        if (autoCommit) throw new SqlException("Connection", "rollback() is not allowed in auto-commit mode.");
        try {
            transactions().rollback();
        } catch (Exception ex) {
            throw toSql(ex);
        }
    }

    /** Closes the statements; a pooled connection goes back to its pool, rolled back and in auto-commit. */
    @Override
    public void close() throws SQLException {
        // A second close returns at once.
        if (closed) return;
        // Statements are closed before the context is released or closed.
        for (MysqlStatement s : new ArrayList<>(statements)) {
            s.close();
        }
        try {
            if (pooled != null) {
                try {
                    // A transaction left open is rolled back and auto-commit restored before the
                    // handle goes back. The finally releases the handle even if that fails, and
                    // the error then propagates.
                    if (!autoCommit) {
                        transactions().rollback();
                        transactions().setAutoCommit(true);
                    }
                } finally {
                    pooled.release();
                }
            } else {
                context.close();
            }
            log(1, pooled != null ? "Connection returned to the pool." : "Connection closed.");
        } catch (Exception ex) {
            throw toSql(ex);
        } finally {
            // closed is set even when closing failed, and the log is flushed last.
            closed = true;
            if (log != null) log.flush();
        }
    }

    @Override
    public boolean isClosed() { return closed; }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new MysqlDatabaseMetaData(this);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException { checkOpen(); this.readOnly = readOnly; }

    /**
     * True if setReadOnly(true) was called or the Readonly property is set, so setReadOnly(false)
     * cannot override the property.
     */
    @Override
    public boolean isReadOnly() throws SQLException { checkOpen(); return readOnly || config.getBooleanProperty("Readonly", false); }

    /** The current database (the catalog unless DatabaseIsSchema is set). */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        // A null catalog is ignored, and so is any catalog under DatabaseIsSchema, where the
        // database is selected through setSchema instead.
        if (catalog == null || MysqlProvider.isDatabaseIsSchema(config)) return;
        selectDatabase(catalog);
    }

    private void selectDatabase(String database) throws SQLException {
        try {
            context.selectDatabase(database);
        } catch (Exception ex) {
            throw toSql(ex);
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        // Asks the server on every call instead of caching the name; null under DatabaseIsSchema.
        return MysqlProvider.isDatabaseIsSchema(config) ? null : MysqlResultSet.toString(queryValue("SELECT DATABASE()"));
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
        // Mirrors setCatalog: a schema selects the database only under DatabaseIsSchema and is
        // ignored otherwise.
        if (schema != null && MysqlProvider.isDatabaseIsSchema(config)) selectDatabase(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return MysqlProvider.isDatabaseIsSchema(config) ? MysqlResultSet.toString(queryValue("SELECT DATABASE()")) : null;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        int code;
        // Maps JDBC constants to MysqlMetadataConnection codes. Any other level, such as
        // TRANSACTION_NONE, throws before the server is asked.
        switch (level) {
            case TRANSACTION_READ_UNCOMMITTED: code = MysqlMetadataConnection.ISOLATION_READ_UNCOMMITTED; break;
            case TRANSACTION_READ_COMMITTED: code = MysqlMetadataConnection.ISOLATION_READ_COMMITTED; break;
            case TRANSACTION_REPEATABLE_READ: code = MysqlMetadataConnection.ISOLATION_REPEATABLE_READ; break;
            case TRANSACTION_SERIALIZABLE: code = MysqlMetadataConnection.ISOLATION_SERIALIZABLE; break;
            default: throw new SqlException("Connection", "Unknown transaction isolation level " + level + ".");
        }
        try {
            transactions().setIsolationLevel(code);
        } catch (Exception ex) {
            throw toSql(ex);
        }
        // Stored only after the context accepted the level.
        isolation = level;
    }

    @Override
    public int getTransactionIsolation() throws SQLException { checkOpen(); return isolation; }

    /**
     * No warnings are collected, so an open connection returns null here.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }

    @Override
    public void clearWarnings() throws SQLException { checkOpen(); }

    private static void checkResultSet(int type, int concurrency) throws SQLException {
        // Both must be the defaults, so TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY throws.
        if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only TYPE_FORWARD_ONLY, CONCUR_READ_ONLY result sets are supported.");
        }
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        checkResultSet(type, concurrency);
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        checkResultSet(type, concurrency);
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        checkResultSet(type, concurrency);
        return prepareCall(sql);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException { checkOpen(); return typeMap; }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { checkOpen(); typeMap = map; }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        // HOLD_CURSORS_OVER_COMMIT throws; nothing is stored for an accepted value.
        if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLFeatureNotSupportedException("Only CLOSE_CURSORS_AT_COMMIT is supported.");
        }
    }

    @Override
    public int getHoldability() throws SQLException { checkOpen(); return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    private static SQLFeatureNotSupportedException unsupported(String what) {
        return new SQLFeatureNotSupportedException(what + " is not supported by the driver.");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException { throw unsupported("Savepoints"); }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException { throw unsupported("Savepoints"); }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException { throw unsupported("Savepoints"); }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported("Savepoints"); }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        // Holdability is checked before type and concurrency.
        setHoldability(holdability);
        return createStatement(type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        setHoldability(holdability);
        return prepareStatement(sql, type, concurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        setHoldability(holdability);
        return prepareCall(sql, type, concurrency);
    }

    /** Generated keys come from the insert id of the INSERT, whichever form is asked. */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return prepareStatement(sql); }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return prepareStatement(sql); }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return prepareStatement(sql); }

    @Override
    public Clob createClob() throws SQLException { throw unsupported("createClob"); }

    /**
     * A new BlobData starting from a zero-length byte array.
     */
    @Override
    public Blob createBlob() throws SQLException { checkOpen(); return new BlobData(new byte[0]); }

    @Override
    public NClob createNClob() throws SQLException { throw unsupported("createNClob"); }

    @Override
    public SQLXML createSQLXML() throws SQLException { throw unsupported("createSQLXML"); }

    /** Asks the server (SELECT 1 through the DataContext). */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A negative timeout throws even on a closed connection. Any other timeout is not used
        // further, and a failed probe gives false instead of an exception.
        if (timeout < 0) throw new SqlException("Connection", "The timeout must not be negative.");
        if (closed) return false;
        try {
            // Runs through execute, so it also detaches other statements' open results.
            DataSet ds = execute("SELECT 1", null, 0);
            ds.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Rejects every name, with an empty map of failed properties.
        throw new SQLClientInfoException("Client info is not kept by the driver.", Collections.emptyMap());
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("Client info is not kept by the driver.", Collections.emptyMap());
    }

    @Override
    public String getClientInfo(String name) throws SQLException { checkOpen(); return null; }

    @Override
    public Properties getClientInfo() throws SQLException { checkOpen(); return new Properties(); }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported("Arrays"); }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported("Structs"); }

    @Override
    public void abort(Executor executor) throws SQLException {
        // An already closed connection returns without cancelling.
        if (closed) return;
        try {
            // The executor is not used. A failed cancel is only logged, so close still runs.
            context.cancel();
        } catch (Exception ex) {
            log(1, "Cancel failed: " + OsUtils.getMessage(ex));
        }
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported("setNetworkTimeout"); }

    /**
     * Zero, since no network timeout can be set.
     */
    @Override
    public int getNetworkTimeout() throws SQLException { checkOpen(); return 0; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The connection itself is tried before its DataContext, so asking for Connection returns
        // this wrapper.
        if (iface.isInstance(this)) return iface.cast(this);
        if (iface.isInstance(context)) return iface.cast(context);
        throw new SqlException("Connection", "The connection does not wrap " + iface.getName() + ".");
    }

    /**
     * Checks the same two targets as unwrap, in the same order, without needing the connection to
     * be open.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this) || iface.isInstance(context); }
}
