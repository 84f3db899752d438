/*
 * Wraps a JDBC ResultSet so callers can read the current row by column name or by 1-based index.
 * When the value is SQL NULL, the "def" and "Or" variants return the caller's default; the
 * name-based ones also do so when the result has no such column. As a cursor it numbers columns
 * from 0 and adds one before each JDBC call. next() moves the underlying ResultSet and close()
 * closes it.
 */
package ValvoTo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a JDBC result by column name or by 1-based position, with defaults for NULLs and for
 * columns the result lacks.
 */
public class QueryResult extends ResultCursor implements AutoCloseable {
    private final ResultSet rs;
    private ColumnInfo[] columns;

    public QueryResult(ResultSet rs) {
        this.rs = rs;
    }

    public ResultSet getResultSet() { return rs; }

    /** The result's columns, read from its metadata once (as a cursor, positions from 0). */
    @Override
    public ColumnInfo[] getColumns() throws Exception {
        // Built on the first call and cached in columns, so later calls return the same array.
        if (columns == null) columns = new RealResultSet(null, rs, -1, null).getRowData();
        return columns;
    }

    /** The value of a column of the current row, by position from 0 (as a cursor). */
    @Override
    public Object getValue(int column) throws Exception { return rs.getObject(column + 1); }

    public boolean next() throws SQLException { return rs.next(); }

    @Override
    public void close() throws SQLException { rs.close(); }

    /**
     * Probes the name with findColumn, and any SQLException it throws counts as the column being
     * absent.
     */
    private boolean has(String name) throws SQLException {
        try {
            rs.findColumn(name);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public String getString(String name) throws SQLException { return rs.getString(name); }

    public String getString(String name, String def) throws SQLException {
        String v = has(name) ? rs.getString(name) : null;
        return v == null ? def : v;
    }

    public String getStringOr(String name, String def) throws SQLException { return getString(name, def); }

    public int getInt(String name) throws SQLException { return rs.getInt(name); }

    public int getInt(String name, int def) throws SQLException {
        if (!has(name)) return def;
        // getInt gives 0 for SQL NULL, so wasNull must be checked right after it; for example,
        // NULL with def -1 returns -1, not 0.
        int v = rs.getInt(name);
        return rs.wasNull() ? def : v;
    }

    public int getIntOr(String name, int def) throws SQLException { return getInt(name, def); }

    public int getInteger(String name) throws SQLException { return rs.getInt(name); }

    public int getNumber(String name) throws SQLException { return rs.getInt(name); }

    /**
     * A column the result lacks reads as false instead of throwing.
     */
    public boolean getBoolean(String name) throws SQLException { return has(name) && rs.getBoolean(name); }

    public String getStringAt(int index) throws SQLException { return rs.getString(index); }

    /**
     * Unlike the name-based variants, an index out of range still throws; only NULL gives def.
     */
    public String getStringAtOr(int index, String def) throws SQLException {
        String v = rs.getString(index);
        return v == null ? def : v;
    }

    public int getIntAt(int index) throws SQLException { return rs.getInt(index); }

    public int getIntAtOr(int index, int def) throws SQLException {
        int v = rs.getInt(index);
        return rs.wasNull() ? def : v;
    }

    public boolean getBooleanAt(int index) throws SQLException { return rs.getBoolean(index); }
}
