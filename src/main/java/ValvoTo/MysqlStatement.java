/*
 * Runs SQL text through the connection with the statement's query timeout and keeps the outcome as
 * state: either one open MysqlResultSet, or an update count with an insert id. Each run starts
 * with clearResult, which closes the previous result set and ends any reply held in pending, so
 * the statement never has two replies outstanding. The result set calls back through holdReply and
 * resultClosed when its user closes it, and getMoreResults takes its DataSet back to step to the
 * next result of the same reply. Batches run their texts one by one through executeUpdate, and
 * getGeneratedKeys builds its rows from the last insert id.
 */
package ValvoTo;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The java.sql.Statement of the driver: each SQL text runs through the connection's DataContext.
 * The result is a MysqlResultSet, or the update count and the insert id of the statement.
 */
public class MysqlStatement implements Statement {
    protected final MysqlConnection connection;
    /**
     * Texts queued by addBatch; executeBatch empties the list whether or not it succeeds.
     */
    private final List<String> batch = new ArrayList<>();
    /**
     * The result set of the last run, or null once cleared or closed by its user.
     */
    private MysqlResultSet result;
    /** The reply of a result set that its user closed, kept for getMoreResults. */
    private DataSet pending;
    /**
     * -1 means no count: set before every run and left so when the run produced rows.
     */
    private int updateCount = -1;
    /**
     * Kept as text; getGeneratedKeys parses it as a long.
     */
    private String insertId;
    private boolean closed, closeOnCompletion;
    private int maxRows, queryTimeout, fetchSize;

    MysqlStatement(MysqlConnection connection) {
        this.connection = connection;
        // Whatever OsUtils.parseInt yields, negatives and the -1 fallback become 0, the JDBC value
        // for no row limit.
        this.maxRows = Math.max(0, OsUtils.parseInt(connection.getConfig().getProperty("MaxRows"), -1));
    }

    protected void checkOpen() throws SQLException {
        if (closed) throw new SqlException("Statement", "The statement is closed.");
        // A closed connection makes every checked call on this statement fail as well.
        connection.checkOpen();
    }

    /** Runs the text with its parameters and keeps the result set or the update count. */
    protected boolean run(String sql, ItemList params) throws SQLException {
        checkOpen();
        // The previous result and any held reply are ended before new text goes to the connection.
        clearResult();
        DataSet ds = connection.execute(sql, params, queryTimeout);
        return keep(ds);
    }

    /** Keeps a DataSet as the current result: rows when it has columns, else an update count. */
    protected boolean keep(DataSet ds) throws SQLException {
        try {
            ColumnInfo3[] columns = ds.getColumns();
            // A reply with columns becomes a result set, which now owns the DataSet, so it is not
            // closed here.
            if (columns != null && columns.length > 0) {
                result = new MysqlResultSet(this, ds, maxRows);
                // A fetch size of 0 or less is not passed on, leaving the result set's own
                // default.
                if (fetchSize > 0) result.setFetchSize(fetchSize);
                return true;
            }
            // A negative count from the DataSet is reported as 0, so an executed update never
            // returns -1.
            updateCount = Math.max(ds.getUpdateCount(), 0);
            if (ds instanceof UpdateResult) insertId = ((UpdateResult) ds).getInsertIdString();
            else if (ds instanceof ResultSetImpl && ((ResultSetImpl) ds).getLastInsertId() != null) {
                insertId = ((ResultSetImpl) ds).getLastInsertId().toString();
            }
            // Count and id are copied out, so the DataSet is closed to finish the reply.
            ds.close();
            return false;
        } catch (Exception ex) {
            // Any failure, checked or not, reaches the caller as an SQLException built by
            // MysqlConnection.toSql.
            throw MysqlConnection.toSql(ex);
        }
    }

    private void clearResult() throws SQLException {
        MysqlResultSet r = result;
        // result is nulled before r.close(), so resultClosed, called back by the closing result
        // set, sees a different object and does not trigger closeOnCompletion.
        result = null;
        updateCount = -1;
        insertId = null;
        if (r != null) r.close();
        endReply();
    }

    /** Reads the rest of a kept reply, so that the connection is free. */
    private void endReply() throws SQLException {
        DataSet ds = pending;
        // pending is cleared before closing, so a failing close cannot leave the reply to be
        // closed a second time.
        pending = null;
        try {
            if (ds != null) ds.close();
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
    }

    /** Reads the open result set into memory, so the connection is free for another statement. */
    void detachResult() throws SQLException {
        MysqlResultSet r = result;
        if (r != null) r.detach();
        // The current result set stays current; only a held reply is ended.
        endReply();
    }

    /** Keeps the reply of the current result set when its user closes it; false for any other. */
    boolean holdReply(MysqlResultSet r, DataSet ds) {
        // A result set that is no longer current, or any result set once the statement is closed,
        // gets false and its reply is not held.
        if (result != r || closed) return false;
        pending = ds;
        return true;
    }

    /** Called by the result set when it closes. */
    void resultClosed(MysqlResultSet r) throws SQLException {
        if (result != r) return;
        result = null;
        // Only the current result set triggers closeOnCompletion, and the closed check keeps close
        // from running twice.
        if (closeOnCompletion && !closed) close();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // When the text produced a count, that count is already recorded before this throws.
        if (!run(sql, null)) throw new SqlException("Statement", "The statement did not return a result set.");
        return result;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        if (run(sql, null)) {
            // The result set is closed before throwing so that its reply does not stay open on the
            // connection.
            clearResult();
            throw new SqlException("Statement", "The statement returned a result set; use executeQuery.");
        }
        return updateCount;
    }

    @Override
    public boolean execute(String sql) throws SQLException { return run(sql, null); }

    @Override
    public void close() throws SQLException {
        if (closed) return;
        try {
            clearResult();
        } finally {
            closed = true;
            connection.statementClosed(this);
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException { checkOpen(); return 0; }

    @Override
    public void setMaxFieldSize(int max) throws SQLException { checkOpen(); }

    @Override
    public int getMaxRows() throws SQLException { checkOpen(); return maxRows; }

    @Override
    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0) throw new SqlException("Statement", "The maximum row count must not be negative.");
        maxRows = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException { checkOpen(); }

    @Override
    public int getQueryTimeout() throws SQLException { checkOpen(); return queryTimeout; }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        if (seconds < 0) throw new SqlException("Statement", "The query timeout must not be negative.");
        queryTimeout = seconds;
    }

    @Override
    public void cancel() throws SQLException {
        checkOpen();
        try {
            // The cancel goes to the connection's context, not to the result set of this
            // statement.
            connection.getContext().cancel();
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }

    @Override
    public void clearWarnings() throws SQLException { checkOpen(); }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
    }

    @Override
    public ResultSet getResultSet() throws SQLException { checkOpen(); return result; }

    /**
     * While a result set is current the count is -1, as JDBC requires.
     */
    @Override
    public int getUpdateCount() throws SQLException { checkOpen(); return result != null ? -1 : updateCount; }

    /** The server hands over one result per statement: there are no more. */
    @Override
    public boolean getMoreResults() throws SQLException { return getMoreResults(CLOSE_CURRENT_RESULT); }

    /** The next result of the reply (a procedure's further result sets, then its count); false when there is none. */
    @Override
    public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        MysqlResultSet r = result;
        // The DataSet comes back from the open result set through release, or from the reply held
        // after its user closed it; pending is cleared first so that clearResult below does not
        // close the reply that is read next.
        DataSet ds = r == null ? pending : r.release();
        pending = null;
        clearResult();
        try {
            // nextResult moves the same DataSet on and keep treats it like a fresh reply; with no
            // further result the reply is closed and false returned.
            if (ds != null && ds.nextResult()) return keep(ds);
            if (ds != null) ds.close();
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        return false;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // Only forward reading is offered, so any other direction is refused.
        if (direction != ResultSet.FETCH_FORWARD) throw new SQLFeatureNotSupportedException("Only FETCH_FORWARD is supported.");
    }

    @Override
    public int getFetchDirection() throws SQLException { checkOpen(); return ResultSet.FETCH_FORWARD; }

    /**
     * Not checked here; keep passes it to a new result set only when it is positive.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException { checkOpen(); fetchSize = rows; }

    @Override
    public int getFetchSize() throws SQLException { checkOpen(); return fetchSize; }

    @Override
    public int getResultSetConcurrency() throws SQLException { checkOpen(); return ResultSet.CONCUR_READ_ONLY; }

    @Override
    public int getResultSetType() throws SQLException { checkOpen(); return ResultSet.TYPE_FORWARD_ONLY; }

    @Override
    public void addBatch(String sql) throws SQLException { checkOpen(); batch.add(sql); }

    @Override
    public void clearBatch() throws SQLException { checkOpen(); batch.clear(); }

    /** Runs the statements in turn; the first failure ends the batch with the counts so far. */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        int[] counts = new int[batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                try {
                    // executeUpdate throws when a text returns rows, so a query in the batch ends
                    // it like any failure.
                    counts[i] = executeUpdate(batch.get(i));
                } catch (SQLException ex) {
                    // The exception carries the counts of the i texts that ran: failing at the
                    // third text (i = 2) reports the first two counts.
                    throw new BatchUpdateException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), java.util.Arrays.copyOf(counts, i), ex);
                }
            }
        } finally {
            // The batch is emptied in every case, so the next executeBatch does not rerun a failed
            // batch.
            batch.clear();
        }
        return counts;
    }

    @Override
    public Connection getConnection() throws SQLException { checkOpen(); return connection; }

    /** The insert id of the last INSERT, as a GENERATED_KEY column. */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        checkOpen();
        List<Object[]> rows = new ArrayList<>();
        // An id of "0" or none gives an empty result; otherwise one row holds the id as a Long.
        if (insertId != null && !insertId.equals("0")) rows.add(new Object[] {Long.valueOf(insertId)});
        // The spec joins the column name and the numeric Types.BIGINT code with a colon.
        return MysqlResultSet.of("GENERATED_KEY:" + Types.BIGINT, rows);
    }

    /**
     * The key arguments are ignored; the insert id is kept after every update anyway.
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { return executeUpdate(sql); }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { return executeUpdate(sql); }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return execute(sql); }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { return execute(sql); }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException { return execute(sql); }

    @Override
    public int getResultSetHoldability() throws SQLException { checkOpen(); return ResultSet.CLOSE_CURSORS_AT_COMMIT; }

    @Override
    public boolean isClosed() { return closed; }

    @Override
    public void setPoolable(boolean poolable) throws SQLException { checkOpen(); }

    @Override
    public boolean isPoolable() throws SQLException { checkOpen(); return false; }

    @Override
    public void closeOnCompletion() throws SQLException { checkOpen(); closeOnCompletion = true; }

    @Override
    public boolean isCloseOnCompletion() throws SQLException { checkOpen(); return closeOnCompletion; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SqlException("Statement", "The statement does not wrap " + iface.getName() + ".");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
