package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A forward cursor over rows: its columns, the values of the current row by position (from 0) or
 * by column name. Made over a java.sql.ResultSet it reads that result; a subclass reads its own
 * rows and overrides next, close and one of each pair that answer through each other
 * (getColumns / getRowData, getValue / getColumnValue, setObserver / addListener).
 */
public class ResultCursor {
    private final RealResultSet rows;

    protected ResultCursor() {
        this.rows = null;
    }

    /** A cursor over the rows of a JDBC result, which it closes with itself. */
    public ResultCursor(java.sql.ResultSet results) {
        this.rows = new RealResultSet(null, results, -1, null);
        this.results = results;
    }

    private java.sql.ResultSet results;

    /** The JDBC result the cursor reads, positioned on its current row; null when it reads none. */
    public java.sql.ResultSet getResultSet() { return results; }

    private RealResultSet rows() throws SqlException {
        if (rows == null) throw new SqlException("ResultCursor", getClass().getSimpleName() + " reads no rows of its own.");
        return rows;
    }

    public boolean next() throws Exception { return rows().next(); }

    public void close() throws Exception {
        if (rows != null) rows.close();
    }

    public boolean read() throws Exception { return next(); }

    public ColumnInfo[] getColumns() throws Exception { return getRowData(); }

    public ColumnInfo[] getRowData() throws Exception { return rows != null ? rows.getRowData() : getColumns(); }

    public Object getValue(int column) throws Exception { return getColumnValue(column); }

    public Object getColumnValue(int column) throws Exception { return rows != null ? rows.getColumnValue(column) : getValue(column); }

    /** The value of a column converted to a java.sql.Types type. */
    public Object getValueAs(int column, int sqlType) throws Exception { return ResultSetImpl.convert(getValue(column), sqlType); }

    public Object getValue(int column, int sqlType) throws Exception { return getValueAs(column, sqlType); }

    public int getColumnCount() {
        try {
            ColumnInfo[] c = getColumns();
            return c == null ? 0 : c.length;
        } catch (Exception ex) {
            throw new IllegalStateException("The columns of the result could not be read.", ex);
        }
    }

    public boolean first() throws Exception { return absolute(0); }

    /** Moves to a row (from 0); the rows of a JDBC result only move on. */
    public boolean absolute(int row) throws Exception { return rows().absolute(row); }

    public Object getValueAt(int row, int column) throws Exception {
        if (!absolute(row)) throw new SqlException("ResultCursor", "Row " + row + " is out of range.");
        return getValue(column);
    }

    /** java.sql.ResultSet's TYPE_FORWARD_ONLY unless the cursor scrolls. */
    public int getCursorType() { return java.sql.ResultSet.TYPE_FORWARD_ONLY; }

    public int getRowCount() throws Exception { return -1; }

    public int getUpdateCount() throws Exception { return -1; }

    public boolean getMoreResults() throws Exception { return false; }

    public boolean isMultipleResults() { return false; }

    public void setObserver(Observer observer) { addListener(observer); }

    public void addListener(Observer observer) {
        throw new UnsupportedOperationException("This cursor tells no observer of its rows.");
    }

    /** The position (from 0) of a column by name, ignoring case; -1 when there is none. */
    public int findColumn(String name) throws Exception {
        ColumnInfo[] cols = getColumns();
        for (int i = 0; cols != null && i < cols.length; i++) {
            if (cols[i].getName() != null && cols[i].getName().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    public List<String> getColumnNames() throws Exception {
        List<String> names = new ArrayList<String>();
        ColumnInfo[] cols = getColumns();
        if (cols != null) for (ColumnInfo c : cols) names.add(c.getName());
        return names;
    }

    /** The value of a named column as a java.sql.Types type; an unknown name is an error. */
    public Object getNamed(String name, int sqlType) throws Exception {
        int i = findColumn(name);
        if (i < 0) throw new SqlException("ResultCursor", "The column '" + name + "' is not in the result.");
        return getValueAs(i, sqlType);
    }

    public String getString(String name) throws Exception { return (String) getNamed(name, java.sql.Types.VARCHAR); }

    /** The text of a named column; def when the column is missing or null. */
    public String getString(String name, String def) throws Exception {
        String v = findColumn(name) < 0 ? null : getString(name);
        return v == null ? def : v;
    }

    public String getStringOrDefault(String name, String def) throws Exception { return getString(name, def); }

    public int getInt(String name) throws Exception { return getInt(name, 0); }

    public int getInt(String name, int def) throws Exception {
        Object v = findColumn(name) < 0 ? null : getNamed(name, java.sql.Types.INTEGER);
        return v == null ? def : (Integer) v;
    }

    public int getIntOrDefault(String name, int def) throws Exception { return getInt(name, def); }

    public short getShort(String name) throws Exception { return (short) getInt(name, 0); }

    public boolean getBoolean(String name) throws Exception { return getBoolean(name, false); }

    public boolean getBoolean(String name, boolean def) throws Exception {
        Object v = findColumn(name) < 0 ? null : getNamed(name, java.sql.Types.BOOLEAN);
        return v == null ? def : (Boolean) v;
    }
}
