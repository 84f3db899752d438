/*
 * Holds one SQL text fixed at construction and collects parameter values by 1-based index in a
 * sorted map, each normalised by set into the form the server receives. Running the statement
 * turns the map into an ordered ItemList through bound, which refuses gaps, and passes text and
 * list to the inherited run; executeQuery and executeUpdate then check whether a result set came
 * back. addBatch snapshots the current list, and executeBatch sends the snapshots through the
 * connection's DataContext in parts of BatchSize, under the connection's lock. The inherited
 * SQL-taking methods are refused, and the typed setters all funnel into set.
 */
package ValvoTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/**
 * The java.sql.PreparedStatement of the driver: the ? markers of the text take the parameters
 * (numbered from 1), which go to the server as the values of a prepared statement. Batches run
 * through the DataContext's batch (addBatch / executeBatch).
 */
public class MysqlPreparedStatement extends MysqlStatement implements PreparedStatement {
    protected final String sql;
    /**
     * Keyed by marker index; being sorted, its lastKey is the highest index set, which bound takes
     * as the parameter count.
     */
    protected final TreeMap<Integer, ParamInfo> params = new TreeMap<>();
    /**
     * Each entry is a fresh list taken at addBatch, and set stores a new ParamInfo on each call,
     * so later setter calls do not change a queued set.
     */
    private final List<ItemList> batches = new ArrayList<>();

    MysqlPreparedStatement(MysqlConnection connection, String sql) throws SQLException {
        super(connection);
        if (sql == null || sql.trim().isEmpty()) throw new SqlException("Statement", "The SQL text is empty.");
        this.sql = sql;
    }

    /** The parameters in marker order; a marker left unset is an error. */
    protected ItemList bound() throws SQLException {
        ItemList list = new ItemList();
        // With parameters set at 1 and 3 the count is 3 and index 2 throws; with none set the list
        // is empty and the text runs without values.
        int expected = params.isEmpty() ? 0 : params.lastKey();
        for (int i = 1; i <= expected; i++) {
            ParamInfo p = params.get(i);
            if (p == null) throw new SqlException("Statement", "The parameter " + i + " is not set.");
            list.add(p);
        }
        return list;
    }

    protected void set(int index, int type, Object value) throws SQLException {
        checkOpen();
        if (index < 1) throw new SqlException("Statement", "Parameter index " + index + " is out of range: parameters are numbered from 1.");
        // A byte[] goes as upper-case hex, two digits per byte, so {0x0A, (byte) 0xFF} becomes
        // 0AFF; a Boolean becomes 1 or 0, and a BigDecimal its plain string, so 1E+3 goes as 1000.
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) hex.append(String.format("%02X", b & 0xFF));
            value = hex.toString();
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        } else if (value instanceof BigDecimal) {
            value = ((BigDecimal) value).toPlainString();
        }
        // Setting an index again replaces its earlier value; the item is named ? followed by the
        // index, e.g. ?2.
        params.put(index, new ParamInfo("?" + index, type, value));
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // run returns true when the statement produced a result set, the same flag execute hands
        // back.
        if (!run(sql, bound())) throw new SqlException("Statement", "The statement did not return a result set.");
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (run(sql, bound())) {
            // The unwanted result set is closed before throwing so it does not stay open on the
            // statement.
            getResultSet().close();
            throw new SqlException("Statement", "The statement returned a result set; use executeQuery.");
        }
        return getUpdateCount();
    }

    @Override
    public boolean execute() throws SQLException { return run(sql, bound()); }

    private static SQLException notHere() {
        return new SqlException("Statement", "A PreparedStatement runs its own SQL text: call the method without the SQL argument.");
    }

    /**
     * The SQL-taking methods inherited from Statement are refused, since this statement runs only
     * the text it was built with.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException { throw notHere(); }

    @Override
    public int executeUpdate(String sql) throws SQLException { throw notHere(); }

    @Override
    public boolean execute(String sql) throws SQLException { throw notHere(); }

    @Override
    public void addBatch(String sql) throws SQLException { throw notHere(); }

    @Override
    public void addBatch() throws SQLException {
        checkOpen();
        // A missing parameter fails here, when the set is queued, not when the batch runs.
        batches.add(bound());
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        batches.clear();
    }

    /**
     * Sends the parameter sets in batches of BatchSize (all in one when it is 0); a set that failed
     * fails the batch with the counts up to the end of its part.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        // Results of earlier runs are detached before the context's batch state is reused.
        connection.detachResults();
        DataContext context = connection.getContext();
        // The DataContext belongs to the connection, so its batch is filled and run under the
        // connection's lock, keeping other statements on the same connection from interleaving.
        synchronized (connection) {
            try {
                context.clearBatch();
                // As written under QueryPassthrough: the batch sends the text itself.
                NameParser parsed = connection.getConfig().getBooleanProperty("QueryPassthrough", true)
                        ? new NameParser(sql, null, MysqlConnection.kindOf(sql)) : connection.parse(sql);
                // BatchSize (0: all) parameter sets go to the server at a time
                int size = OsUtils.parseInt(connection.getConfig().getProperty("BatchSize"), 0);
                // A non-positive BatchSize makes the whole queue one part; the max with 1 keeps
                // the step positive, and with an empty queue the loop does not run and an empty
                // array is returned.
                size = size > 0 ? size : Math.max(batches.size(), 1);
                int[] counts = new int[batches.size()];
                // With 5 sets and BatchSize 2 the parts are sets 0-1, 2-3 and 4, and their counts
                // land at offsets 0, 2 and 4 of counts.
                for (int from = 0; from < batches.size(); from += size) {
                    // Cleared before each part so the sets of the previous part are not sent
                    // again.
                    context.clearBatch();
                    List<ItemList> part = batches.subList(from, Math.min(from + size, batches.size()));
                    for (ItemList set : part) context.addBatch(parsed, set);
                    connection.log(2, "Executing a batch of " + part.size() + ": " + sql);
                    int[] done = context.executeBatch();
                    System.arraycopy(done, 0, counts, from, done.length);
                    // On the first failed set of a part, every failed set in that part is marked
                    // EXECUTE_FAILED. The exception carries that first set's cause, with counts
                    // cut at the end of the part: a failure in the second part above gives 4
                    // counts, and later parts are never sent.
                    for (int i = 0; i < done.length; i++) {
                        if (context.getBatchError(i) != null) {
                            for (int j = 0; j < done.length; j++) {
                                if (context.getBatchError(j) != null) counts[from + j] = EXECUTE_FAILED;
                            }
                            SQLException cause = MysqlConnection.toSql(context.getBatchError(i));
                            throw new BatchUpdateException(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(),
                                    java.util.Arrays.copyOf(counts, from + done.length), cause);
                        }
                    }
                }
                return counts;
            } catch (BatchUpdateException ex) {
                // Rethrown unchanged so the general catch below does not rewrap it through toSql
                // and lose the update counts.
                throw ex;
            } catch (Exception ex) {
                throw MysqlConnection.toSql(ex);
            } finally {
                // The queue is emptied whether the batch succeeded or failed.
                batches.clear();
                try {
                    context.clearBatch();
                } catch (Exception ex) {
                    // A failure to clear is only logged, so it cannot replace an exception already
                    // leaving the method.
                    connection.log(1, "Clearing the batch failed: " + OsUtils.getMessage(ex));
                }
            }
        }
    }

    @Override
    public void clearParameters() throws SQLException { checkOpen(); params.clear(); }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Reports only the current result set's metadata, so it is null until the statement has
        // run and produced one.
        ResultSet rs = getResultSet();
        return rs == null ? null : rs.getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("Parameter metadata is not available before the statement runs.");
    }

    @Override public void setNull(int i, int sqlType) throws SQLException { set(i, sqlType, null); }
    @Override public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, sqlType, null); }
    /**
     * Booleans go as TINYINT, which set turns into 1 or 0; byte and short are widened to int
     * first.
     */
    @Override public void setBoolean(int i, boolean x) throws SQLException { set(i, Types.TINYINT, x); }
    @Override public void setByte(int i, byte x) throws SQLException { set(i, Types.TINYINT, (int) x); }
    @Override public void setShort(int i, short x) throws SQLException { set(i, Types.SMALLINT, (int) x); }
    @Override public void setInt(int i, int x) throws SQLException { set(i, Types.INTEGER, x); }
    @Override public void setLong(int i, long x) throws SQLException { set(i, Types.BIGINT, x); }
    @Override public void setFloat(int i, float x) throws SQLException { set(i, Types.REAL, x); }
    @Override public void setDouble(int i, double x) throws SQLException { set(i, Types.DOUBLE, x); }
    @Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, Types.DECIMAL, x); }
    @Override public void setString(int i, String x) throws SQLException { set(i, Types.VARCHAR, x); }
    @Override public void setNString(int i, String x) throws SQLException { set(i, Types.VARCHAR, x); }
    @Override public void setBytes(int i, byte[] x) throws SQLException { set(i, Types.VARBINARY, x); }
    @Override public void setDate(int i, Date x) throws SQLException { set(i, Types.DATE, x); }
    @Override public void setTime(int i, Time x) throws SQLException { set(i, Types.TIME, x); }
    /**
     * The Calendar is not consulted; the value is bound as in the two-argument form.
     */
    @Override public void setDate(int i, Date x, Calendar cal) throws SQLException { set(i, Types.DATE, x); }
    @Override public void setTime(int i, Time x, Calendar cal) throws SQLException { set(i, Types.TIME, x); }
    @Override public void setURL(int i, URL x) throws SQLException { set(i, Types.VARCHAR, x == null ? null : x.toString()); }

    /**
     * Fraction digits are optional, at most six, and printed after a point: zero nanoseconds adds
     * no fraction, 500000000 adds .5, and 123456789 adds .123456.
     */
    private static final java.time.format.DateTimeFormatter TIMESTAMP_FORMAT = new java.time.format.DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd HH:mm:ss")
            .appendFraction(java.time.temporal.ChronoField.NANO_OF_SECOND, 0, 6, true)
            .toFormatter();

    /** Timestamps go as yyyy-MM-dd HH:mm:ss[.ffffff]. */
    @Override
    public void setTimestamp(int i, Timestamp x) throws SQLException {
        set(i, Types.TIMESTAMP, x == null ? null : x.toLocalDateTime().format(TIMESTAMP_FORMAT));
    }

    @Override
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { setTimestamp(i, x); }

    @Override
    public void setObject(int i, Object x) throws SQLException {
        // java.time values become the matching java.sql types so they get the same formatting as
        // the typed setters; Blob and Clob are read out whole; anything else is typed by typeOf.
        if (x == null) setNull(i, Types.NULL);
        else if (x instanceof Timestamp) setTimestamp(i, (Timestamp) x);
        else if (x instanceof java.time.LocalDateTime) setTimestamp(i, Timestamp.valueOf((java.time.LocalDateTime) x));
        else if (x instanceof java.time.LocalDate) setDate(i, Date.valueOf((java.time.LocalDate) x));
        else if (x instanceof java.time.LocalTime) setTime(i, Time.valueOf((java.time.LocalTime) x));
        else if (x instanceof Blob) setBlob(i, (Blob) x);
        else if (x instanceof Clob) setClob(i, (Clob) x);
        else set(i, typeOf(x), x);
    }

    private static int typeOf(Object x) {
        // Float is tagged DOUBLE, and byte and short INTEGER; any type not listed, such as
        // Character, is tagged VARCHAR and passed to set unchanged.
        if (x instanceof Integer || x instanceof Short || x instanceof Byte) return Types.INTEGER;
        if (x instanceof Long) return Types.BIGINT;
        if (x instanceof Boolean) return Types.TINYINT;
        if (x instanceof Double || x instanceof Float) return Types.DOUBLE;
        if (x instanceof BigDecimal) return Types.DECIMAL;
        if (x instanceof byte[]) return Types.VARBINARY;
        return Types.VARCHAR;
    }

    @Override
    public void setObject(int i, Object x, int targetSqlType) throws SQLException {
        // Only a non-null String aimed at a non-character type is handled here, as VARCHAR:
        // setObject(1, "42", Types.INTEGER) binds the text 42. Other non-null values take the type
        // typeOf infers rather than targetSqlType.
        if (x == null) setNull(i, targetSqlType);
        else if (x instanceof String && targetSqlType != Types.VARCHAR && targetSqlType != Types.CHAR) set(i, Types.VARCHAR, x);
        else setObject(i, x);
    }

    /**
     * scaleOrLength is not used.
     */
    @Override
    public void setObject(int i, Object x, int targetSqlType, int scaleOrLength) throws SQLException { setObject(i, x, targetSqlType); }

    private static byte[] read(InputStream in, long length) throws SQLException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // A negative length reads to the end of the stream; otherwise at most length bytes are
            // taken, so 10000 reads a chunk of up to 8192 bytes and then up to 1808. Taking the
            // min with the buffer size keeps the int cast in range.
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            // The loop stops at end of stream, where read returns -1, and also on a read of 0.
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
            return out.toByteArray();
        } catch (IOException ex) {
            throw new SqlException("Statement", "Reading the parameter stream failed: " + ex.getMessage(), ex);
        }
    }

    private static String read(Reader in, long length) throws SQLException {
        try {
            StringBuilder out = new StringBuilder();
            char[] buf = new char[8192];
            // Counts chars the way the byte reader above counts bytes, with the same
            // negative-length and chunk rules.
            long left = length < 0 ? Long.MAX_VALUE : length;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.append(buf, 0, n);
                left -= n;
            }
            return out.toString();
        } catch (IOException ex) {
            throw new SqlException("Statement", "Reading the parameter reader failed: " + ex.getMessage(), ex);
        }
    }

    @Override public void setAsciiStream(int i, InputStream x, int length) throws SQLException { setAsciiStream(i, x, (long) length); }
    /**
     * ASCII streams are decoded as US-ASCII and the deprecated Unicode stream as UTF-8, each
     * becoming a VARCHAR string.
     */
    @Override public void setAsciiStream(int i, InputStream x, long length) throws SQLException { set(i, Types.VARCHAR, x == null ? null : new String(read(x, length), java.nio.charset.StandardCharsets.US_ASCII)); }
    @Override public void setAsciiStream(int i, InputStream x) throws SQLException { setAsciiStream(i, x, -1L); }
    @Override @Deprecated public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { set(i, Types.VARCHAR, x == null ? null : new String(read(x, length), java.nio.charset.StandardCharsets.UTF_8)); }
    @Override public void setBinaryStream(int i, InputStream x, int length) throws SQLException { setBinaryStream(i, x, (long) length); }
    /**
     * Binary streams are read into a byte[], which set then sends as hex.
     */
    @Override public void setBinaryStream(int i, InputStream x, long length) throws SQLException { set(i, Types.VARBINARY, x == null ? null : read(x, length)); }
    @Override public void setBinaryStream(int i, InputStream x) throws SQLException { setBinaryStream(i, x, -1L); }
    @Override public void setCharacterStream(int i, Reader x, int length) throws SQLException { setCharacterStream(i, x, (long) length); }
    @Override public void setCharacterStream(int i, Reader x, long length) throws SQLException { set(i, Types.VARCHAR, x == null ? null : read(x, length)); }
    @Override public void setCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }
    @Override public void setNCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, length); }
    @Override public void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }
    /**
     * JDBC Blob and Clob positions start at 1, so these calls take the value from its first byte
     * or character through its reported length.
     */
    @Override public void setBlob(int i, Blob x) throws SQLException { set(i, Types.VARBINARY, x == null ? null : x.getBytes(1, (int) x.length())); }
    @Override public void setBlob(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x, length); }
    @Override public void setBlob(int i, InputStream x) throws SQLException { setBinaryStream(i, x, -1L); }
    @Override public void setClob(int i, Clob x) throws SQLException { set(i, Types.VARCHAR, x == null ? null : x.getSubString(1, (int) x.length())); }
    @Override public void setClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, length); }
    @Override public void setClob(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }
    @Override public void setNClob(int i, NClob x) throws SQLException { setClob(i, x); }
    @Override public void setNClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, length); }
    @Override public void setNClob(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }

    private static SQLFeatureNotSupportedException unsupported(String what) {
        return new SQLFeatureNotSupportedException(what + " parameters are not supported by the driver.");
    }

    /**
     * These types throw SQLFeatureNotSupportedException and are never bound.
     */
    @Override public void setRef(int i, Ref x) throws SQLException { throw unsupported("Ref"); }
    @Override public void setArray(int i, Array x) throws SQLException { throw unsupported("Array"); }
    @Override public void setRowId(int i, RowId x) throws SQLException { throw unsupported("RowId"); }
    @Override public void setSQLXML(int i, SQLXML x) throws SQLException { throw unsupported("SQLXML"); }
}
