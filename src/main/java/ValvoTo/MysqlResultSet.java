/*
 * Presents a DataSet as a forward-only, read-only JDBC result set. next() moves a 1-based row
 * counter and the DataSet together, and stops early once maxRows rows have been returned. Each
 * getter goes through value(), which checks that the set is open, the column is in range and a row
 * is current, then converts the raw value with the static to* helpers. Label getters resolve the
 * label with findColumn and then behave like the index getters. detach copies the remaining rows
 * into an in-memory Rows list, release hands a still-open DataSet back, and close either passes
 * the reply to the statement through holdReply or closes it.
 */
package ValvoTo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The java.sql.ResultSet of the driver: the rows of a DataSet (a server reply or rows the driver
 * made), read forward only. Columns are numbered from 1 here and from 0 in the DataSet.
 */
public class MysqlResultSet implements ResultSet {
    /**
     * Owning statement, or null for rows built by of(); when null, close() always closes the
     * DataSet and never reports back to a statement.
     */
    private final MysqlStatement statement;
    /**
     * Not final because detach() swaps the server-backed DataSet for an in-memory Rows copy; the
     * instanceof Rows checks elsewhere rely on that swap.
     */
    private DataSet data;
    /**
     * Never null: the constructor turns a null column array into an empty one, so columns.length
     * is always usable.
     */
    private final ColumnInfo3[] columns;
    /**
     * Row limit; zero or negative means no limit, and of() passes 0.
     */
    private final int maxRows;
    /**
     * 1-based number of the current row, 0 before the first next(); after the end it keeps the
     * count of rows returned, and afterLast tells the two cases apart.
     */
    private int row;
    /**
     * afterLast is set once next() runs out and is never cleared; wasNull records whether the last
     * value read through value() was null.
     */
    private boolean afterLast, closed, wasNull;
    /**
     * Only stored and returned; the reading of rows does not depend on it.
     */
    private int fetchSize;

    /**
     * Only reads the column array from the DataSet; no row is fetched until next() is called.
     */
    public MysqlResultSet(MysqlStatement statement, DataSet data, int maxRows) throws SQLException {
        this.statement = statement;
        this.data = data;
        this.maxRows = maxRows;
        try {
            ColumnInfo3[] c = data.getColumns();
            // A DataSet without columns gives an empty array, so every column index fails the
            // range check in value() rather than raising a NullPointerException.
            this.columns = c == null ? new ColumnInfo3[0] : c;
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
    }

    /** Rows the driver made, e.g. for DatabaseMetaData: names as "NAME" or "NAME:type" (java.sql.Types). */
    static MysqlResultSet of(String names, List<Object[]> rows) throws SQLException {
        // For example "TABLE_NAME,DATA_TYPE:4" gives a VARCHAR column TABLE_NAME and a column
        // DATA_TYPE of type 4; a type part that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        String[] list = names.split(",");
        ColumnInfo3[] cols = new ColumnInfo3[list.length];
        for (int i = 0; i < list.length; i++) {
            String[] p = list[i].split(":");
            // Only the part after the first colon is used as the type; any further ":" parts are
            // ignored.
            cols[i] = new ColumnInfo3(p[0], p.length > 1 ? Integer.parseInt(p[1]) : java.sql.Types.VARCHAR, p.length > 1 ? 11 : 255);
        }
        // Position -1 puts the cursor before the first list entry, so the first next() lands on
        // index 0; a null statement and maxRows 0 mean no owner and no row limit.
        return new MysqlResultSet(null, new Rows(cols, rows, -1), 0);
    }

    /** Rows held in memory. */
    private static final class Rows implements DataSet {
        private final ColumnInfo3[] columns;
        private final List<Object[]> rows;
        /**
         * Index into rows of the current row; -1 before the first row, and it can pass rows.size()
         * once next() has reported the end.
         */
        private int position;

        Rows(ColumnInfo3[] columns, List<Object[]> rows, int position) {
            this.columns = columns;
            this.rows = rows;
            this.position = position;
        }

        @Override
        public ColumnInfo3[] getColumns() { return columns; }

        /**
         * Increments before comparing, so with two rows the calls return true, true, false while
         * position goes 0, 1, 2.
         */
        @Override
        public boolean next() { return ++position < rows.size(); }

        @Override
        public Object getValue(int column) { return rows.get(position)[column]; }

        /**
         * Rows reached so far, capped at the list size: position -1 gives 0, and any position past
         * the end gives rows.size().
         */
        @Override
        public int getRowCount() { return Math.min(position + 1, rows.size()); }

        @Override
        public void close() { }
    }

    /**
     * Reads the rows not read yet into memory and ends the server's reply, so that the connection
     * can run another statement while this result set is still read.
     */
    void detach() throws SQLException {
        if (closed || data instanceof Rows) return;
        try {
            List<Object[]> rest = new java.util.ArrayList<>();
            // True when a row is current; that row must be copied too, because the DataSet is
            // about to be closed and the caller may still read it.
            boolean onRow = row > 0 && !afterLast;
            // The current row goes first in the list, so the new Rows starts at position 0 and
            // still points at it.
            if (onRow) rest.add(copyRow());
            while (!afterLast && (maxRows <= 0 || row + rest.size() - (onRow ? 1 : 0) < maxRows) && data.next()) rest.add(copyRow());
            // Closed only after every wanted row is copied; rows beyond maxRows are never read
            // into memory.
            data.close();
            // When no row is current, position -1 makes the next next() return the first copied
            // row; once at the end, rest is empty and afterLast already blocks further reads.
            data = new Rows(columns, rest, onRow ? 0 : -1);
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
    }

    /**
     * Takes a snapshot of the DataSet's current row as a new array with one entry per column.
     */
    private Object[] copyRow() throws Exception {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < values.length; i++) values[i] = data.getValue(i);
        return values;
    }

    private void checkOpen() throws SQLException {
        if (closed) throw new SqlException("ResultSet", "The result set is closed.");
    }

    /**
     * Checks run in order: closed, then column range, then current row. A bad index on a closed
     * set therefore reports the closed state first.
     */
    private Object value(int column) throws SQLException {
        checkOpen();
        if (column < 1 || column > columns.length) {
            throw new SqlException("ResultSet", "Column index " + column + " is out of range: the result has " + columns.length + " columns.");
        }
        // Covers both the state before the first next() (row 0) and the state after next()
        // returned false.
        if (row == 0 || afterLast) throw new SqlException("ResultSet", "There is no current row: call next() first.");
        try {
            Object v = data.getValue(column - 1);
            // Set only when the read succeeds, so after an exception wasNull still reflects the
            // previous successful read.
            wasNull = v == null;
            return v;
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
    }

    /**
     * Returns the shared array itself, not a copy, so callers must not modify it.
     */
    ColumnInfo3[] getColumns() { return columns; }

    /**
     * The limit is checked before data.next(), so once maxRows rows are returned no further row is
     * pulled from the DataSet. An empty result sets afterLast on the first call while row stays 0.
     */
    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // Once the end is reached, later calls return false without touching the DataSet, which
        // may already be closed.
        if (afterLast) return false;
        try {
            if ((maxRows > 0 && row >= maxRows) || !data.next()) {
                afterLast = true;
                return false;
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        }
        // Counted only after the DataSet confirms a row, so row equals the number of rows
        // returned.
        row++;
        return true;
    }

    /**
     * Closes this result set but leaves its DataSet open, for the statement to move to the next
     * result of the same reply; null once the rows were read into memory (detach ends the reply).
     */
    DataSet release() {
        // Idempotent: a second call, or a call after close(), returns null and gives up nothing.
        if (closed) return null;
        closed = true;
        // Unlike close(), this neither closes the DataSet nor notifies the statement; the caller
        // takes over the returned DataSet.
        return data instanceof Rows ? null : data;
    }

    @Override
    public void close() throws SQLException {
        // close() may be called more than once; only the first call has any effect.
        if (closed) return;
        closed = true;
        try {
            // the statement keeps a reply that may hold further results, for getMoreResults
            if (statement == null || data instanceof Rows || !statement.holdReply(this, data)) data.close();
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        } finally {
            // Runs even when closing the DataSet fails, so the statement is always told this
            // result set is finished.
            if (statement != null) statement.resultClosed(this);
        }
    }

    @Override
    public boolean wasNull() throws SQLException { return wasNull; }

    @Override
    public int findColumn(String label) throws SQLException {
        // Labels are searched before names, and within each pass the first case-insensitive match
        // wins when columns share a label. A null label throws NullPointerException.
        checkOpen();
        for (int i = 0; i < columns.length; i++) {
            if (label.equalsIgnoreCase(columns[i].getLabel())) return i + 1;
        }
        // The second pass lets callers use the column's name when its label differs.
        for (int i = 0; i < columns.length; i++) {
            if (label.equalsIgnoreCase(columns[i].getName())) return i + 1;
        }
        throw new SqlException("ResultSet", "The column '" + label + "' was not found.");
    }

    // Conversions of the values that the DataSet gives (String, Number, Boolean, Date, Timestamp, byte[]).

    static String toString(Object v) {
        if (v == null) return null;
        // Byte arrays are decoded as UTF-8 text.
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        // toPlainString avoids exponent notation, so a value of 1E+3 reads as "1000" rather than
        // "1E+3".
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    static Number toNumber(Object v) throws SQLException {
        // Null becomes 0 so that the primitive getters return 0 for SQL NULL; wasNull() is how
        // callers tell the two apart.
        if (v == null) return 0;
        if (v instanceof Number) return (Number) v;
        // Booleans read as 1 or 0, so getInt on a true value gives 1.
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        // Any other value is parsed from its trimmed text as a BigDecimal, so " 12.50 " becomes
        // 12.50 and getInt then truncates it to 12. Text such as "abc" raises the SqlException
        // below.
        String s = toString(v).trim();
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException ex) {
            throw new SqlException("ResultSet", "The value '" + s + "' is not a number.");
        }
    }

    static BigDecimal toBigDecimal(Object v) throws SQLException {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        Number n = toNumber(v);
        // Doubles and floats go through BigDecimal.valueOf, which uses the short decimal form (0.1
        // stays 0.1). Other numbers are rebuilt from their toString text, which keeps integers
        // exact.
        return n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue()) : new BigDecimal(n.toString());
    }

    static boolean toBoolean(Object v) throws SQLException {
        // Null reads as false, matching the JDBC rule for primitive getters on SQL NULL.
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        String s = toString(v).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
        // Empty or blank text counts as false before any numeric parse is tried.
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.isEmpty()) return false;
        // Any other text is treated as a number: "2" and "-1" are true, "0.0" is false, and
        // non-numeric text such as "maybe" throws from toNumber.
        return toNumber(v).doubleValue() != 0;
    }

    static Timestamp toTimestamp(Object v) throws SQLException {
        if (v == null || v instanceof Timestamp) return (Timestamp) v;
        // java.sql.Date and Time are subclasses of java.util.Date, so they are converted here by
        // their millisecond value; Timestamp itself has already returned unchanged above.
        if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
        String s = toString(v).trim();
        // Text that starts with an all-zero date reads as null rather than failing to parse.
        if (s.startsWith("0000-00-00")) return null;
        try {
            // Text up to 10 characters is parsed as a date in the yyyy-[m]m-[d]d form and becomes
            // midnight local time. Longer text must match the Timestamp.valueOf form, date plus
            // hh:mm:ss with an optional fraction.
            return s.length() <= 10 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
        } catch (IllegalArgumentException ex) {
            throw new SqlException("ResultSet", "The value '" + s + "' is not a date or time.");
        }
    }

    static Date toDate(Object v) throws SQLException {
        if (v == null || v instanceof Date) return (Date) v;
        Timestamp t = toTimestamp(v);
        // Goes through toTimestamp and keeps only the local date part, so the time of day is
        // dropped and a zero date stays null.
        return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
    }

    static Time toTime(Object v) throws SQLException {
        if (v == null || v instanceof Time) return (Time) v;
        // Converted by millisecond value, so a date-time value keeps its time of day and also its
        // date part.
        if (v instanceof java.util.Date) return new Time(((java.util.Date) v).getTime());
        String s = toString(v).trim();
        try {
            // A fractional second such as "hh:mm:ss.fff" has its fraction cut off after 8
            // characters, because Time.valueOf accepts only hh:mm:ss.
            return Time.valueOf(s.length() > 8 && s.charAt(8) == '.' ? s.substring(0, 8) : s);
        } catch (IllegalArgumentException ex) {
            // Text that is not a plain time, such as a full date-time, is retried as a timestamp
            // and its local time kept; if that also fails, toTimestamp's date-or-time error is
            // thrown.
            Timestamp t = toTimestamp(v);
            return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
        }
    }

    static byte[] toBytes(Object v) {
        if (v == null || v instanceof byte[]) return (byte[]) v;
        // Non-byte values are encoded from their toString text as UTF-8, so the number 12 becomes
        // the two bytes of "12".
        return toString(v).getBytes(StandardCharsets.UTF_8);
    }

    /** The value as the given class, for getObject(column, type). */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) throws SQLException {
        // A value already of the requested class is returned as is, for example a Long asked for
        // as Number. A null is returned for every type, including numeric wrappers.
        if (v == null || type.isInstance(v)) return (T) v;
        Object r;
        // The chain matches wrapper classes only. A primitive class such as int.class matches no
        // branch and reaches the exception at the end.
        if (type == String.class) r = toString(v);
        else if (type == Integer.class) r = toNumber(v).intValue();
        else if (type == Long.class) r = toNumber(v).longValue();
        else if (type == Short.class) r = toNumber(v).shortValue();
        else if (type == Byte.class) r = toNumber(v).byteValue();
        else if (type == Double.class) r = toNumber(v).doubleValue();
        else if (type == Float.class) r = toNumber(v).floatValue();
        else if (type == BigDecimal.class) r = toBigDecimal(v);
        else if (type == Boolean.class) r = toBoolean(v);
        else if (type == Timestamp.class) r = toTimestamp(v);
        else if (type == Date.class) r = toDate(v);
        else if (type == Time.class) r = toTime(v);
        else if (type == java.time.LocalDateTime.class) r = toTimestamp(v) == null ? null : toTimestamp(v).toLocalDateTime();
        else if (type == java.time.LocalDate.class) r = toDate(v) == null ? null : toDate(v).toLocalDate();
        else if (type == java.time.LocalTime.class) r = toTime(v) == null ? null : toTime(v).toLocalTime();
        else if (type == byte[].class) r = toBytes(v);
        else throw new SqlException("ResultSet", "A value cannot be read as " + type.getName() + ".");
        return (T) r;
    }

    @Override
    public String getString(int c) throws SQLException { return toString(value(c)); }

    @Override
    public boolean getBoolean(int c) throws SQLException { return toBoolean(value(c)); }

    @Override
    public byte getByte(int c) throws SQLException { return toNumber(value(c)).byteValue(); }

    @Override
    public short getShort(int c) throws SQLException { return toNumber(value(c)).shortValue(); }

    @Override
    public int getInt(int c) throws SQLException { return toNumber(value(c)).intValue(); }

    @Override
    public long getLong(int c) throws SQLException { return toNumber(value(c)).longValue(); }

    @Override
    public float getFloat(int c) throws SQLException { return toNumber(value(c)).floatValue(); }

    @Override
    public double getDouble(int c) throws SQLException { return toNumber(value(c)).doubleValue(); }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int c, int scale) throws SQLException {
        // Rounds half up, so 2.345 with scale 2 gives 2.35; a null value stays null rather than
        // being scaled.
        BigDecimal d = getBigDecimal(c);
        return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getBigDecimal(int c) throws SQLException { return toBigDecimal(value(c)); }

    @Override
    public byte[] getBytes(int c) throws SQLException { return toBytes(value(c)); }

    @Override
    public Date getDate(int c) throws SQLException { return toDate(value(c)); }

    @Override
    public Time getTime(int c) throws SQLException { return toTime(value(c)); }

    @Override
    public Timestamp getTimestamp(int c) throws SQLException { return toTimestamp(value(c)); }

    /**
     * Returns the same bytes as getBinaryStream, which for text values are UTF-8, not ASCII.
     */
    @Override
    public InputStream getAsciiStream(int c) throws SQLException { return getBinaryStream(c); }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int c) throws SQLException { return getBinaryStream(c); }

    @Override
    public InputStream getBinaryStream(int c) throws SQLException {
        byte[] b = getBytes(c);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    /**
     * No conversion: the caller gets whatever class the DataSet produced for that column.
     */
    @Override
    public Object getObject(int c) throws SQLException { return value(c); }

    @Override
    public Reader getCharacterStream(int c) throws SQLException {
        String s = getString(c);
        return s == null ? null : new StringReader(s);
    }

    @Override
    public Blob getBlob(int c) throws SQLException {
        byte[] b = getBytes(c);
        return b == null ? null : new BlobData(b);
    }

    @Override
    public Clob getClob(int c) throws SQLException {
        String s = getString(c);
        return s == null ? null : new CharArrayClob(s.toCharArray());
    }

    @Override
    public Object getObject(int c, Map<String, Class<?>> map) throws SQLException { return getObject(c); }

    /**
     * The Calendar is ignored; dates and times are built in the JVM's default time zone just as
     * the plain getters build them.
     */
    @Override
    public Date getDate(int c, Calendar cal) throws SQLException { return getDate(c); }

    @Override
    public Time getTime(int c, Calendar cal) throws SQLException { return getTime(c); }

    @Override
    public Timestamp getTimestamp(int c, Calendar cal) throws SQLException { return getTimestamp(c); }

    @Override
    public URL getURL(int c) throws SQLException {
        String s = getString(c);
        try {
            // A MalformedURLException from the URL constructor is wrapped in the driver's
            // SqlException with the bad text in the message.
            return s == null ? null : new URL(s);
        } catch (java.net.MalformedURLException ex) {
            throw new SqlException("ResultSet", "The value '" + s + "' is not a URL.", ex);
        }
    }

    @Override
    public String getNString(int c) throws SQLException { return getString(c); }

    @Override
    public Reader getNCharacterStream(int c) throws SQLException { return getCharacterStream(c); }

    @Override
    public <T> T getObject(int c, Class<T> type) throws SQLException { return convert(value(c), type); }

    /**
     * Each label getter calls findColumn on every call, a linear scan over the columns, and then
     * behaves exactly like the index getter.
     */
    @Override
    public String getString(String l) throws SQLException { return getString(findColumn(l)); }

    @Override
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }

    @Override
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }

    @Override
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }

    @Override
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }

    @Override
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }

    @Override
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }

    @Override
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }

    @Override
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }

    @Override
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }

    @Override
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }

    @Override
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }

    @Override
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }

    @Override
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }

    @Override
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }

    @Override
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }

    @Override
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }

    @Override
    public Object getObject(String l, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(l)); }

    @Override
    public Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }

    @Override
    public Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }

    @Override
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l)); }

    @Override
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l)); }

    @Override
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l)); }

    @Override
    public URL getURL(String l) throws SQLException { return getURL(findColumn(l)); }

    @Override
    public String getNString(String l) throws SQLException { return getString(findColumn(l)); }

    @Override
    public Reader getNCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }

    @Override
    public <T> T getObject(String l, Class<T> type) throws SQLException { return getObject(findColumn(l), type); }

    /**
     * Shared by the getters for SQL types the value conversions do not cover, so each throws a
     * SQLFeatureNotSupportedException whose message names the feature.
     */
    private static SQLFeatureNotSupportedException unsupported(String what) {
        return new SQLFeatureNotSupportedException(what + " is not supported: the driver's values are plain text, numbers, dates and bytes.");
    }

    @Override
    public Ref getRef(int c) throws SQLException { throw unsupported("getRef"); }

    @Override
    public Array getArray(int c) throws SQLException { throw unsupported("getArray"); }

    @Override
    public RowId getRowId(int c) throws SQLException { throw unsupported("getRowId"); }

    @Override
    public NClob getNClob(int c) throws SQLException { throw unsupported("getNClob"); }

    @Override
    public SQLXML getSQLXML(int c) throws SQLException { throw unsupported("getSQLXML"); }

    @Override
    public Ref getRef(String l) throws SQLException { throw unsupported("getRef"); }

    @Override
    public Array getArray(String l) throws SQLException { throw unsupported("getArray"); }

    @Override
    public RowId getRowId(String l) throws SQLException { throw unsupported("getRowId"); }

    @Override
    public NClob getNClob(String l) throws SQLException { throw unsupported("getNClob"); }

    @Override
    public SQLXML getSQLXML(String l) throws SQLException { throw unsupported("getSQLXML"); }

    // Cursor position: the rows are read forward only.

    private static SQLException forwardOnly() {
        return new SQLFeatureNotSupportedException("The result set is TYPE_FORWARD_ONLY: its rows can only be read with next().");
    }

    /**
     * With an empty result, after next() has returned false this is false, because afterLast is
     * set while row is still 0.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException { checkOpen(); return row == 0 && !afterLast; }

    /**
     * The row > 0 test makes this false for a result that never had a row, in line with
     * isBeforeFirst's empty case.
     */
    @Override
    public boolean isAfterLast() throws SQLException { checkOpen(); return afterLast && row > 0; }

    /**
     * True only while the first row is current; it goes false once next() moves on or reaches the
     * end.
     */
    @Override
    public boolean isFirst() throws SQLException { checkOpen(); return row == 1 && !afterLast; }

    @Override
    public boolean isLast() throws SQLException { throw forwardOnly(); }

    @Override
    public void beforeFirst() throws SQLException { throw forwardOnly(); }

    @Override
    public void afterLast() throws SQLException { throw forwardOnly(); }

    @Override
    public boolean first() throws SQLException { throw forwardOnly(); }

    @Override
    public boolean last() throws SQLException { throw forwardOnly(); }

    /**
     * Returns 0 after the end even though row still holds the count of rows returned.
     */
    @Override
    public int getRow() throws SQLException { checkOpen(); return afterLast ? 0 : row; }

    @Override
    public boolean absolute(int r) throws SQLException { throw forwardOnly(); }

    @Override
    public boolean relative(int r) throws SQLException { throw forwardOnly(); }

    @Override
    public boolean previous() throws SQLException { throw forwardOnly(); }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Asking for FETCH_FORWARD is accepted and does nothing; any other direction throws.
        if (direction != FETCH_FORWARD) throw forwardOnly();
    }

    @Override
    public int getFetchDirection() { return FETCH_FORWARD; }

    /**
     * Stored only after an open check, and the value is not checked for a negative size.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException { checkOpen(); fetchSize = rows; }

    @Override
    public int getFetchSize() { return fetchSize; }

    @Override
    public int getType() { return TYPE_FORWARD_ONLY; }

    @Override
    public int getConcurrency() { return CONCUR_READ_ONLY; }

    @Override
    public int getHoldability() { return CLOSE_CURSORS_AT_COMMIT; }

    @Override
    public boolean isClosed() { return closed; }

    @Override
    public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }

    @Override
    public void clearWarnings() throws SQLException { checkOpen(); }

    @Override
    public String getCursorName() throws SQLException { throw unsupported("Named cursors"); }

    /**
     * Built from the same column array on every call, so it keeps working after the last row while
     * the set is open.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return new MysqlResultSetMetaData(columns); }

    @Override
    public Statement getStatement() { return statement; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This object is tried before the DataSet, so asking for ResultSet returns this set and
        // not the data under it.
        if (iface.isInstance(this)) return iface.cast(this);
        // Exposes the current DataSet, which after detach() is the in-memory Rows copy and not the
        // server reply.
        if (iface.isInstance(data)) return iface.cast(data);
        throw new SqlException("ResultSet", "The result set does not wrap " + iface.getName() + ".");
    }

    /**
     * Needs no open check, unlike most getters, so it answers even after close().
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this) || iface.isInstance(data); }

    // Changes: the result set is CONCUR_READ_ONLY; rows are changed with UPDATE statements.

    private static SQLException readOnly() {
        return new SQLFeatureNotSupportedException("The result set is CONCUR_READ_ONLY: change rows with INSERT, UPDATE or DELETE statements.");
    }

    /**
     * These three report false without checking whether the set is open, because no row can be
     * changed through it.
     */
    @Override public boolean rowUpdated() throws SQLException { return false; }
    @Override public boolean rowInserted() throws SQLException { return false; }
    @Override public boolean rowDeleted() throws SQLException { return false; }
    /**
     * Each update method throws at once without touching the row or checking for a closed set,
     * both by index and by label.
     */
    @Override public void updateNull(int c) throws SQLException { throw readOnly(); }
    @Override public void updateBoolean(int c, boolean x) throws SQLException { throw readOnly(); }
    @Override public void updateByte(int c, byte x) throws SQLException { throw readOnly(); }
    @Override public void updateShort(int c, short x) throws SQLException { throw readOnly(); }
    @Override public void updateInt(int c, int x) throws SQLException { throw readOnly(); }
    @Override public void updateLong(int c, long x) throws SQLException { throw readOnly(); }
    @Override public void updateFloat(int c, float x) throws SQLException { throw readOnly(); }
    @Override public void updateDouble(int c, double x) throws SQLException { throw readOnly(); }
    @Override public void updateBigDecimal(int c, BigDecimal x) throws SQLException { throw readOnly(); }
    @Override public void updateString(int c, String x) throws SQLException { throw readOnly(); }
    @Override public void updateBytes(int c, byte[] x) throws SQLException { throw readOnly(); }
    @Override public void updateDate(int c, Date x) throws SQLException { throw readOnly(); }
    @Override public void updateTime(int c, Time x) throws SQLException { throw readOnly(); }
    @Override public void updateTimestamp(int c, Timestamp x) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(int c, InputStream x, int length) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(int c, InputStream x, int length) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(int c, Reader x, int length) throws SQLException { throw readOnly(); }
    @Override public void updateObject(int c, Object x, int scale) throws SQLException { throw readOnly(); }
    @Override public void updateObject(int c, Object x) throws SQLException { throw readOnly(); }
    @Override public void updateNull(String l) throws SQLException { throw readOnly(); }
    @Override public void updateBoolean(String l, boolean x) throws SQLException { throw readOnly(); }
    @Override public void updateByte(String l, byte x) throws SQLException { throw readOnly(); }
    @Override public void updateShort(String l, short x) throws SQLException { throw readOnly(); }
    @Override public void updateInt(String l, int x) throws SQLException { throw readOnly(); }
    @Override public void updateLong(String l, long x) throws SQLException { throw readOnly(); }
    @Override public void updateFloat(String l, float x) throws SQLException { throw readOnly(); }
    @Override public void updateDouble(String l, double x) throws SQLException { throw readOnly(); }
    @Override public void updateBigDecimal(String l, BigDecimal x) throws SQLException { throw readOnly(); }
    @Override public void updateString(String l, String x) throws SQLException { throw readOnly(); }
    @Override public void updateBytes(String l, byte[] x) throws SQLException { throw readOnly(); }
    @Override public void updateDate(String l, Date x) throws SQLException { throw readOnly(); }
    @Override public void updateTime(String l, Time x) throws SQLException { throw readOnly(); }
    @Override public void updateTimestamp(String l, Timestamp x) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(String l, InputStream x, int length) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(String l, InputStream x, int length) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(String l, Reader x, int length) throws SQLException { throw readOnly(); }
    @Override public void updateObject(String l, Object x, int scale) throws SQLException { throw readOnly(); }
    @Override public void updateObject(String l, Object x) throws SQLException { throw readOnly(); }
    /**
     * Insert, update, delete and the row moves for them fail the same way, so the cursor position
     * never changes here.
     */
    @Override public void insertRow() throws SQLException { throw readOnly(); }
    @Override public void updateRow() throws SQLException { throw readOnly(); }
    @Override public void deleteRow() throws SQLException { throw readOnly(); }
    @Override public void refreshRow() throws SQLException { throw readOnly(); }
    @Override public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    @Override public void moveToInsertRow() throws SQLException { throw readOnly(); }
    @Override public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    @Override public void updateRef(int c, Ref x) throws SQLException { throw readOnly(); }
    @Override public void updateRef(String l, Ref x) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(int c, Blob x) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(String l, Blob x) throws SQLException { throw readOnly(); }
    @Override public void updateClob(int c, Clob x) throws SQLException { throw readOnly(); }
    @Override public void updateClob(String l, Clob x) throws SQLException { throw readOnly(); }
    @Override public void updateArray(int c, Array x) throws SQLException { throw readOnly(); }
    @Override public void updateArray(String l, Array x) throws SQLException { throw readOnly(); }
    @Override public void updateRowId(int c, RowId x) throws SQLException { throw readOnly(); }
    @Override public void updateRowId(String l, RowId x) throws SQLException { throw readOnly(); }
    @Override public void updateNString(int c, String x) throws SQLException { throw readOnly(); }
    @Override public void updateNString(String l, String x) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(int c, NClob x) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(String l, NClob x) throws SQLException { throw readOnly(); }
    @Override public void updateSQLXML(int c, SQLXML x) throws SQLException { throw readOnly(); }
    @Override public void updateSQLXML(String l, SQLXML x) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(int c, InputStream x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(int c, InputStream x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(String l, InputStream x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(String l, InputStream x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(int c, InputStream x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(String l, InputStream x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateClob(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateClob(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(int c, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(String l, Reader x, long length) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    @Override public void updateNCharacterStream(String l, Reader x) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    @Override public void updateAsciiStream(String l, InputStream x) throws SQLException { throw readOnly(); }
    @Override public void updateBinaryStream(String l, InputStream x) throws SQLException { throw readOnly(); }
    @Override public void updateCharacterStream(String l, Reader x) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(int c, InputStream x) throws SQLException { throw readOnly(); }
    @Override public void updateBlob(String l, InputStream x) throws SQLException { throw readOnly(); }
    @Override public void updateClob(int c, Reader x) throws SQLException { throw readOnly(); }
    @Override public void updateClob(String l, Reader x) throws SQLException { throw readOnly(); }
    @Override public void updateNClob(int c, Reader x) throws SQLException { throw readOnly(); }
    /**
     * Like every update method above, this throws before reading the Reader, which the caller
     * still owns and must close.
     */
    @Override public void updateNClob(String l, Reader x) throws SQLException { throw readOnly(); }
}
