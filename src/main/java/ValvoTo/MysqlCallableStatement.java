/*
 * Adds procedure calls to the driver's prepared statement. The constructor takes the procedure
 * name from the SQL text. The parameter list is fetched from the connection's data context on
 * first need and kept, and bound builds the arguments in that parameter order. After an execution
 * with registered OUT parameters, their values are read by a second SELECT. That happens at once
 * when the call produced no result set, and otherwise on the first OUT getter. Named getters and
 * setters turn the name into a 1-based position and delegate to the index forms, and registered
 * types decide what getObject returns.
 */
package ValvoTo;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The java.sql.CallableStatement of the driver: {call name(?, ...)} or CALL name(?, ...), one ?
 * per parameter of the procedure, in order. The provider calls the procedure with the IN values
 * and the OUT parameters as @name user variables; the OUT values are read from those variables
 * once the procedure's results are read.
 */
public class MysqlCallableStatement extends MysqlPreparedStatement implements CallableStatement {
    /**
     * Case-insensitive; matches an optional '{', then call, exec or execute, then the name up to
     * whitespace, '(' or '}'. For "{call shop.`add_order`(?, ?)}" group 1 is "shop.`add_order`".
     */
    private static final Pattern NAME = Pattern.compile("(?is)^\\s*\\{?\\s*(?:call|exec|execute)\\s+([^\\s(}]+)");

    /**
     * schema is null when the name has no dot; with more than one dot only the last two parts are
     * used.
     */
    private final String schema, procedure;
    /**
     * Fetched once by parameters() and kept for the statement's life.
     */
    private ProcedureColumnInfo[] parameters;
    /**
     * Registered OUT parameters, from 1-based position to the java.sql.Types code; getObject uses
     * the code, and out only checks the key.
     */
    private final Map<Integer, Integer> outTypes = new HashMap<>();
    /**
     * One value per procedure parameter, in order, with null in non-OUT slots; null until read
     * after an execution.
     */
    private Object[] outValues;
    /**
     * outPending is true between an execution with registered OUT parameters and the reading of
     * their values; wasNull reflects the last value out returned.
     */
    private boolean outPending, wasNull;

    MysqlCallableStatement(MysqlConnection connection, String sql) throws SQLException {
        super(connection, sql);
        Matcher m = NAME.matcher(sql);
        if (!m.find()) throw new SqlException("Statement", "A CallableStatement takes {call name(?, ...)}: '" + sql + "'.");
        String[] parts = m.group(1).split("\\.");
        // Splitting "shop.`add_order`" on dots gives schema "shop" and procedure "add_order" after
        // unquote.
        this.schema = parts.length > 1 ? unquote(parts[parts.length - 2]) : null;
        this.procedure = unquote(parts[parts.length - 1]);
    }

    private static String unquote(String s) {
        // Drops the first and last characters when the first is a backquote or double quote, so
        // "`orders`" gives "orders"; a one-character name is kept.
        return s.length() > 1 && (s.charAt(0) == '`' || s.charAt(0) == '"') ? s.substring(1, s.length() - 1) : s;
    }

    /** The procedure's parameters, as the DataContext lists them. */
    private ProcedureColumnInfo[] parameters() throws SQLException {
        if (parameters == null) {
            try {
                connection.detachResults();
                parameters = connection.getContext().getProcedureColumns(schema, schema, procedure);
            } catch (Exception ex) {
                throw MysqlConnection.toSql(ex);
            }
            // An empty list fails only when some parameter was set, so a procedure without
            // parameters called with none goes ahead; a null list always fails.
            if (parameters == null || parameters.length == 0 && !params.isEmpty()) {
                throw new SqlException("Statement", "The procedure '" + procedure + "' was not found or has no parameters.");
            }
        }
        return parameters;
    }

    private static boolean isOut(ProcedureColumnInfo p) {
        // INOUT counts as OUT, so its value is also read back after the call.
        return p.getDirection() == java.sql.DatabaseMetaData.procedureColumnOut || p.getDirection() == java.sql.DatabaseMetaData.procedureColumnInOut;
    }

    private int indexOf(String name) throws SQLException {
        ProcedureColumnInfo[] list = parameters();
        for (int i = 0; i < list.length; i++) {
            // A leading '@' is ignored on both sides and case does not matter: "@Total" finds a
            // parameter listed third as "total" and returns 3, the 1-based index that setters and
            // getters take.
            if (list[i].getName().replaceFirst("^@", "").equalsIgnoreCase(name.replaceFirst("^@", ""))) return i + 1;
        }
        throw new SqlException("Statement", "The procedure '" + procedure + "' has no parameter '" + name + "'.");
    }

    /** One value per parameter of the procedure, named as the procedure names them; OUT ones are placeholders. */
    @Override
    protected ItemList bound() throws SQLException {
        ProcedureColumnInfo[] list = parameters();
        ItemList items = new ItemList();
        for (int i = 0; i < list.length; i++) {
            // Values are set by 1-based position, so parameter i of the list takes the value set
            // at i + 1.
            ParamInfo set = params.get(i + 1);
            // Only pure OUT parameters may be left unset; an unset INOUT fails like an IN.
            if (set == null && list[i].getDirection() != java.sql.DatabaseMetaData.procedureColumnOut) {
                throw new SqlException("Statement", "The IN parameter " + (i + 1) + " (" + list[i].getName() + ") is not set.");
            }
            // An unset OUT parameter is sent as null with the type the procedure declares; a set
            // one keeps the type it was set with.
            items.add(new ParamInfo(list[i].getName(), set == null ? list[i].getDataType() : set.getDataType(), set == null ? null : set.getValue()));
        }
        return items;
    }

    @Override
    protected boolean run(String sql, ItemList values) throws SQLException {
        // Drops the previous execution's values and marks new ones pending only when some OUT
        // parameter is registered.
        outValues = null;
        outPending = !outTypes.isEmpty();
        boolean rows = super.run(sql, values);
        // With no result set the values are read at once; otherwise reading waits for the first
        // OUT getter, which closes the result set first.
        if (!rows && outPending) readOutValues();
        return rows;
    }

    /** Reads the OUT values from their user variables, after the procedure's results. */
    private void readOutValues() throws SQLException {
        // Cleared before the query, so a failed read is not retried by later getters.
        outPending = false;
        // The procedure's open result set is closed before the SELECT goes out on the same
        // connection.
        if (getResultSet() != null) getResultSet().close();
        ProcedureColumnInfo[] list = parameters();
        StringBuilder select = new StringBuilder("SELECT ");
        for (int i = 0; i < list.length; i++) {
            if (i > 0) select.append(", ");
            // One column per parameter keeps column i aligned with parameter i + 1: for (a IN, @b
            // OUT, c INOUT) the query is "SELECT NULL, @b, @c".
            select.append(isOut(list[i]) ? "@" + list[i].getName().replaceFirst("^@", "") : "NULL");
        }
        DataSet ds = connection.execute(select.toString(), null, 0);
        try {
            outValues = new Object[list.length];
            // If the SELECT returns no row, every value stays null.
            if (ds.next()) {
                for (int i = 0; i < list.length; i++) outValues[i] = ds.getValue(i);
            }
        } catch (Exception ex) {
            throw MysqlConnection.toSql(ex);
        } finally {
            // A close failure is only logged at level 1, so it does not replace the values read or
            // the error being thrown.
            try {
                ds.close();
            } catch (Exception ex) {
                connection.log(1, "Closing the OUT values failed: " + OsUtils.getMessage(ex));
            }
        }
    }

    private Object out(int index) throws SQLException {
        checkOpen();
        // The position must have been registered, even when the procedure lists it as OUT.
        if (!outTypes.containsKey(index)) throw new SqlException("Statement", "The parameter " + index + " is not registered as an OUT parameter.");
        if (outPending) readOutValues();
        // outValues is still null when the statement has not run since OUT parameters were first
        // registered, or when the SELECT itself failed.
        if (outValues == null) throw new SqlException("Statement", "The statement has not been executed.");
        // A registered position beyond the procedure's parameter count reads as null.
        Object v = index <= outValues.length ? outValues[index - 1] : null;
        wasNull = v == null;
        return v;
    }

    @Override
    public void registerOutParameter(int index, int sqlType) throws SQLException {
        checkOpen();
        outTypes.put(index, sqlType);
    }

    /**
     * Scale and type name are ignored in these overloads.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException { registerOutParameter(index, sqlType); }

    @Override
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException { registerOutParameter(index, sqlType); }

    /**
     * Named forms resolve the name with indexOf, which loads the parameter list if it is not
     * loaded yet.
     */
    @Override
    public void registerOutParameter(String name, int sqlType) throws SQLException { registerOutParameter(indexOf(name), sqlType); }

    @Override
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { registerOutParameter(indexOf(name), sqlType); }

    @Override
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { registerOutParameter(indexOf(name), sqlType); }

    @Override
    public boolean wasNull() throws SQLException { checkOpen(); return wasNull; }

    /**
     * Each getter fetches the raw value through out, which also sets wasNull, and converts it with
     * the MysqlResultSet helpers.
     */
    @Override public String getString(int i) throws SQLException { return MysqlResultSet.toString(out(i)); }
    @Override public boolean getBoolean(int i) throws SQLException { return MysqlResultSet.toBoolean(out(i)); }
    @Override public byte getByte(int i) throws SQLException { return MysqlResultSet.toNumber(out(i)).byteValue(); }
    @Override public short getShort(int i) throws SQLException { return MysqlResultSet.toNumber(out(i)).shortValue(); }
    @Override public int getInt(int i) throws SQLException { return MysqlResultSet.toNumber(out(i)).intValue(); }
    @Override public long getLong(int i) throws SQLException { return MysqlResultSet.toNumber(out(i)).longValue(); }
    @Override public float getFloat(int i) throws SQLException { return MysqlResultSet.toNumber(out(i)).floatValue(); }
    @Override public double getDouble(int i) throws SQLException { return MysqlResultSet.toNumber(out(i)).doubleValue(); }
    @Override @Deprecated public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(i);
        // Rounds half up to the given scale: 2.345 at scale 2 gives 2.35.
        return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
    }
    @Override public BigDecimal getBigDecimal(int i) throws SQLException { return MysqlResultSet.toBigDecimal(out(i)); }
    @Override public byte[] getBytes(int i) throws SQLException { return MysqlResultSet.toBytes(out(i)); }
    @Override public Date getDate(int i) throws SQLException { return MysqlResultSet.toDate(out(i)); }
    @Override public Time getTime(int i) throws SQLException { return MysqlResultSet.toTime(out(i)); }
    @Override public Timestamp getTimestamp(int i) throws SQLException { return MysqlResultSet.toTimestamp(out(i)); }
    /**
     * The calendar is ignored; these give the same result as the forms without one.
     */
    @Override public Date getDate(int i, Calendar cal) throws SQLException { return getDate(i); }
    @Override public Time getTime(int i, Calendar cal) throws SQLException { return getTime(i); }
    @Override public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { return getTimestamp(i); }

    /** The value in the type that registerOutParameter asked for. */
    @Override
    public Object getObject(int i) throws SQLException {
        Object v = out(i);
        // outTypes.get(i) is not null here because out(i) has already rejected unregistered
        // positions.
        switch (outTypes.get(i)) {
            // The null checks keep SQL NULL as null rather than the primitive getter's result for
            // it.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return v == null ? null : getInt(i);
            case Types.BIGINT: return v == null ? null : getLong(i);
            case Types.DECIMAL: case Types.NUMERIC: return getBigDecimal(i);
            case Types.DOUBLE: case Types.FLOAT: return v == null ? null : getDouble(i);
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return getString(i);
            case Types.DATE: return getDate(i);
            case Types.TIMESTAMP: return getTimestamp(i);
            case Types.BIT: case Types.BOOLEAN: return v == null ? null : getBoolean(i);
            // Other codes, such as TIME or BINARY, get the raw value unconverted.
            default: return v;
        }
    }

    /**
     * The type map is ignored.
     */
    @Override public Object getObject(int i, Map<String, Class<?>> map) throws SQLException { return getObject(i); }
    @Override public <T> T getObject(int i, Class<T> type) throws SQLException { return MysqlResultSet.convert(out(i), type); }
    /**
     * Blob and Clob wrap the whole value in memory; null stays null.
     */
    @Override public Blob getBlob(int i) throws SQLException { byte[] b = getBytes(i); return b == null ? null : new BlobData(b); }
    @Override public Clob getClob(int i) throws SQLException { String s = getString(i); return s == null ? null : new CharArrayClob(s.toCharArray()); }
    @Override public String getNString(int i) throws SQLException { return getString(i); }
    @Override public Reader getCharacterStream(int i) throws SQLException { String s = getString(i); return s == null ? null : new StringReader(s); }
    @Override public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    /**
     * A malformed URL text raises SqlException with the MalformedURLException as its cause.
     */
    @Override public URL getURL(int i) throws SQLException {
        String s = getString(i);
        try {
            return s == null ? null : new URL(s);
        } catch (java.net.MalformedURLException ex) {
            throw new SqlException("Statement", "The value '" + s + "' is not a URL.", ex);
        }
    }

    /**
     * Every named getter turns the name into a 1-based position with indexOf and calls the index
     * form, so an unknown name fails before any value is read.
     */
    @Override public String getString(String n) throws SQLException { return getString(indexOf(n)); }
    @Override public boolean getBoolean(String n) throws SQLException { return getBoolean(indexOf(n)); }
    @Override public byte getByte(String n) throws SQLException { return getByte(indexOf(n)); }
    @Override public short getShort(String n) throws SQLException { return getShort(indexOf(n)); }
    @Override public int getInt(String n) throws SQLException { return getInt(indexOf(n)); }
    @Override public long getLong(String n) throws SQLException { return getLong(indexOf(n)); }
    @Override public float getFloat(String n) throws SQLException { return getFloat(indexOf(n)); }
    @Override public double getDouble(String n) throws SQLException { return getDouble(indexOf(n)); }
    @Override public byte[] getBytes(String n) throws SQLException { return getBytes(indexOf(n)); }
    @Override public Date getDate(String n) throws SQLException { return getDate(indexOf(n)); }
    @Override public Time getTime(String n) throws SQLException { return getTime(indexOf(n)); }
    @Override public Timestamp getTimestamp(String n) throws SQLException { return getTimestamp(indexOf(n)); }
    @Override public Object getObject(String n) throws SQLException { return getObject(indexOf(n)); }
    @Override public BigDecimal getBigDecimal(String n) throws SQLException { return getBigDecimal(indexOf(n)); }
    @Override public Object getObject(String n, Map<String, Class<?>> map) throws SQLException { return getObject(indexOf(n)); }
    @Override public Blob getBlob(String n) throws SQLException { return getBlob(indexOf(n)); }
    @Override public Clob getClob(String n) throws SQLException { return getClob(indexOf(n)); }
    @Override public Date getDate(String n, Calendar cal) throws SQLException { return getDate(indexOf(n)); }
    @Override public Time getTime(String n, Calendar cal) throws SQLException { return getTime(indexOf(n)); }
    @Override public Timestamp getTimestamp(String n, Calendar cal) throws SQLException { return getTimestamp(indexOf(n)); }
    @Override public URL getURL(String n) throws SQLException { return getURL(indexOf(n)); }
    @Override public String getNString(String n) throws SQLException { return getString(indexOf(n)); }
    @Override public Reader getNCharacterStream(String n) throws SQLException { return getCharacterStream(indexOf(n)); }
    @Override public Reader getCharacterStream(String n) throws SQLException { return getCharacterStream(indexOf(n)); }
    @Override public <T> T getObject(String n, Class<T> type) throws SQLException { return getObject(indexOf(n), type); }

    /**
     * Named setters resolve the same way; scale, type name and calendar arguments are dropped. An
     * NClob goes to setClob, while Clob, NClob and Blob streams go to the character-stream or
     * binary-stream setters of the index form.
     */
    @Override public void setURL(String n, URL x) throws SQLException { setURL(indexOf(n), x); }
    @Override public void setNull(String n, int sqlType) throws SQLException { setNull(indexOf(n), sqlType); }
    @Override public void setNull(String n, int sqlType, String typeName) throws SQLException { setNull(indexOf(n), sqlType); }
    @Override public void setBoolean(String n, boolean x) throws SQLException { setBoolean(indexOf(n), x); }
    @Override public void setByte(String n, byte x) throws SQLException { setByte(indexOf(n), x); }
    @Override public void setShort(String n, short x) throws SQLException { setShort(indexOf(n), x); }
    @Override public void setInt(String n, int x) throws SQLException { setInt(indexOf(n), x); }
    @Override public void setLong(String n, long x) throws SQLException { setLong(indexOf(n), x); }
    @Override public void setFloat(String n, float x) throws SQLException { setFloat(indexOf(n), x); }
    @Override public void setDouble(String n, double x) throws SQLException { setDouble(indexOf(n), x); }
    @Override public void setBigDecimal(String n, BigDecimal x) throws SQLException { setBigDecimal(indexOf(n), x); }
    @Override public void setString(String n, String x) throws SQLException { setString(indexOf(n), x); }
    @Override public void setBytes(String n, byte[] x) throws SQLException { setBytes(indexOf(n), x); }
    @Override public void setDate(String n, Date x) throws SQLException { setDate(indexOf(n), x); }
    @Override public void setTime(String n, Time x) throws SQLException { setTime(indexOf(n), x); }
    @Override public void setTimestamp(String n, Timestamp x) throws SQLException { setTimestamp(indexOf(n), x); }
    @Override public void setAsciiStream(String n, InputStream x, int length) throws SQLException { setAsciiStream(indexOf(n), x, length); }
    @Override public void setBinaryStream(String n, InputStream x, int length) throws SQLException { setBinaryStream(indexOf(n), x, length); }
    @Override public void setObject(String n, Object x, int targetSqlType, int scale) throws SQLException { setObject(indexOf(n), x, targetSqlType); }
    @Override public void setObject(String n, Object x, int targetSqlType) throws SQLException { setObject(indexOf(n), x, targetSqlType); }
    @Override public void setObject(String n, Object x) throws SQLException { setObject(indexOf(n), x); }
    @Override public void setCharacterStream(String n, Reader x, int length) throws SQLException { setCharacterStream(indexOf(n), x, length); }
    @Override public void setDate(String n, Date x, Calendar cal) throws SQLException { setDate(indexOf(n), x); }
    @Override public void setTime(String n, Time x, Calendar cal) throws SQLException { setTime(indexOf(n), x); }
    @Override public void setTimestamp(String n, Timestamp x, Calendar cal) throws SQLException { setTimestamp(indexOf(n), x); }
    @Override public void setNString(String n, String x) throws SQLException { setString(indexOf(n), x); }
    @Override public void setNCharacterStream(String n, Reader x, long length) throws SQLException { setCharacterStream(indexOf(n), x, length); }
    @Override public void setNClob(String n, NClob x) throws SQLException { setClob(indexOf(n), x); }
    @Override public void setClob(String n, Reader x, long length) throws SQLException { setCharacterStream(indexOf(n), x, length); }
    @Override public void setBlob(String n, InputStream x, long length) throws SQLException { setBinaryStream(indexOf(n), x, length); }
    @Override public void setNClob(String n, Reader x, long length) throws SQLException { setCharacterStream(indexOf(n), x, length); }
    @Override public void setBlob(String n, Blob x) throws SQLException { setBlob(indexOf(n), x); }
    @Override public void setClob(String n, Clob x) throws SQLException { setClob(indexOf(n), x); }
    @Override public void setAsciiStream(String n, InputStream x, long length) throws SQLException { setAsciiStream(indexOf(n), x, length); }
    @Override public void setBinaryStream(String n, InputStream x, long length) throws SQLException { setBinaryStream(indexOf(n), x, length); }
    @Override public void setCharacterStream(String n, Reader x, long length) throws SQLException { setCharacterStream(indexOf(n), x, length); }
    @Override public void setAsciiStream(String n, InputStream x) throws SQLException { setAsciiStream(indexOf(n), x); }
    @Override public void setBinaryStream(String n, InputStream x) throws SQLException { setBinaryStream(indexOf(n), x); }
    @Override public void setCharacterStream(String n, Reader x) throws SQLException { setCharacterStream(indexOf(n), x); }
    @Override public void setNCharacterStream(String n, Reader x) throws SQLException { setCharacterStream(indexOf(n), x); }
    @Override public void setClob(String n, Reader x) throws SQLException { setCharacterStream(indexOf(n), x); }
    @Override public void setBlob(String n, InputStream x) throws SQLException { setBinaryStream(indexOf(n), x); }
    @Override public void setNClob(String n, Reader x) throws SQLException { setCharacterStream(indexOf(n), x); }

    /**
     * Builds the exception thrown by the Ref, Array, RowId, NClob and SQLXML forms; setNClob by
     * name is handled through setClob, but getNClob is not.
     */
    private static SQLFeatureNotSupportedException unsupported(String what) {
        return new SQLFeatureNotSupportedException(what + " parameters are not supported by the driver.");
    }

    @Override public Ref getRef(int i) throws SQLException { throw unsupported("Ref"); }
    @Override public Array getArray(int i) throws SQLException { throw unsupported("Array"); }
    @Override public RowId getRowId(int i) throws SQLException { throw unsupported("RowId"); }
    @Override public NClob getNClob(int i) throws SQLException { throw unsupported("NClob"); }
    @Override public SQLXML getSQLXML(int i) throws SQLException { throw unsupported("SQLXML"); }
    @Override public Ref getRef(String n) throws SQLException { throw unsupported("Ref"); }
    @Override public Array getArray(String n) throws SQLException { throw unsupported("Array"); }
    @Override public RowId getRowId(String n) throws SQLException { throw unsupported("RowId"); }
    @Override public NClob getNClob(String n) throws SQLException { throw unsupported("NClob"); }
    @Override public SQLXML getSQLXML(String n) throws SQLException { throw unsupported("SQLXML"); }
    @Override public void setRowId(String n, RowId x) throws SQLException { throw unsupported("RowId"); }
    @Override public void setSQLXML(String n, SQLXML x) throws SQLException { throw unsupported("SQLXML"); }
}
