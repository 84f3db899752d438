package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A forward cursor over rows: its columns, the values of the current row by position (from 0) or
 * by column name. Pairs that answer through each other (getColumns / getRowData, getValue /
 * getColumnValue, setObserver / addListener) need only one of each in an implementation.
 */
public interface ResultCursor {
    boolean next() throws Exception;

    void close() throws Exception;

    default boolean read() throws Exception { return next(); }

    default ColumnInfo[] getColumns() throws Exception { return getRowData(); }

    default ColumnInfo[] getRowData() throws Exception { return getColumns(); }

    default Object getValue(int column) throws Exception { return getColumnValue(column); }

    default Object getColumnValue(int column) throws Exception { return getValue(column); }

    /** The value of a column converted to a java.sql.Types type. */
    default Object getValueAs(int column, int sqlType) throws Exception { return ResultSetImpl.convert(getValue(column), sqlType); }

    default Object getValue(int column, int sqlType) throws Exception { return getValueAs(column, sqlType); }

    default int getColumnCount() {
        try {
            ColumnInfo[] c = getColumns();
            return c == null ? 0 : c.length;
        } catch (Exception ex) {
            return 0;
        }
    }

    default boolean first() throws Exception {
        throw new SqlException("ResultCursor", "The cursor reads forward only.");
    }

    default boolean absolute(int row) throws Exception {
        throw new SqlException("ResultCursor", "The cursor reads forward only.");
    }

    default Object getValueAt(int row, int column) throws Exception {
        if (!absolute(row)) throw new SqlException("ResultCursor", "Row " + row + " is out of range.");
        return getValue(column);
    }

    /** java.sql.ResultSet's TYPE_FORWARD_ONLY unless the cursor scrolls. */
    default int getCursorType() { return java.sql.ResultSet.TYPE_FORWARD_ONLY; }

    default int getRowCount() throws Exception { return -1; }

    default int getUpdateCount() throws Exception { return -1; }

    default boolean getMoreResults() throws Exception { return false; }

    default boolean isMultipleResults() { return false; }

    default void setObserver(Observer observer) { addListener(observer); }

    default void addListener(Observer observer) {
        throw new UnsupportedOperationException("This cursor tells no observer of its rows.");
    }

    /** The position (from 0) of a column by name, ignoring case; -1 when there is none. */
    default int findColumn(String name) throws Exception {
        ColumnInfo[] cols = getColumns();
        for (int i = 0; cols != null && i < cols.length; i++) {
            if (cols[i].getName() != null && cols[i].getName().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    default List<String> getColumnNames() throws Exception {
        List<String> names = new ArrayList<String>();
        ColumnInfo[] cols = getColumns();
        if (cols != null) for (ColumnInfo c : cols) names.add(c.getName());
        return names;
    }

    /** The value of a named column as a java.sql.Types type; an unknown name is an error. */
    default Object getNamed(String name, int sqlType) throws Exception {
        int i = findColumn(name);
        if (i < 0) throw new SqlException("ResultCursor", "The column '" + name + "' is not in the result.");
        return getValueAs(i, sqlType);
    }

    default String getString(String name) throws Exception { return (String) getNamed(name, java.sql.Types.VARCHAR); }

    /** The text of a named column; def when the column is missing or null. */
    default String getString(String name, String def) throws Exception {
        String v = findColumn(name) < 0 ? null : getString(name);
        return v == null ? def : v;
    }

    default String getStringOrDefault(String name, String def) throws Exception { return getString(name, def); }

    default int getInt(String name) throws Exception { return getInt(name, 0); }

    default int getInt(String name, int def) throws Exception {
        Object v = findColumn(name) < 0 ? null : getNamed(name, java.sql.Types.INTEGER);
        return v == null ? def : (Integer) v;
    }

    default int getIntOrDefault(String name, int def) throws Exception { return getInt(name, def); }

    default short getShort(String name) throws Exception { return (short) getInt(name, 0); }

    default boolean getBoolean(String name) throws Exception { return getBoolean(name, false); }

    default boolean getBoolean(String name, boolean def) throws Exception {
        Object v = findColumn(name) < 0 ? null : getNamed(name, java.sql.Types.BOOLEAN);
        return v == null ? def : (Boolean) v;
    }
}
