/*
 * next() first replays rows already cached and only then pulls a new row from the driver, copying
 * every column with getObject. absolute(), first() and getValueAt() are all built on next(), so
 * the maxRows cap and the cache apply to them too. setForwardOnly(false) has to be called before
 * reading, because rows read while forward only are never cached and so can't be revisited.
 * close() releases the result, the cache and the statement.
 */
package ValvoTo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a java.sql.ResultSet of another database (a destination reached by JDBC), read
 * through the driver's cursor calls. Columns are numbered from 0 here and from 1 in JDBC. A
 * result that is not forward only keeps the rows it read, so getValueAt can go back to them.
 */
public class RealResultSet {
    private final Statement statement;
    private final ResultSet results;
    /**
     * Counted against the 0-based row index, so maxRows 10 stops next() once row 9 is current.
     */
    private final int maxRows;
    private final SqlExecutor context;
    private boolean forwardOnly = true;
    private ColumnInfo[] columns;
    /**
     * Filled only when forwardOnly is false; holds every row read so far, by row index.
     */
    private final List<Object[]> rows = new ArrayList<>();
    private Object[] current;
    /**
     * Index of the current row among the rows read so far; -1 before the first call to next().
     */
    private int row = -1;

    /** statement is closed with the result when given; maxRows below 1 means no limit. */
    public RealResultSet(Statement statement, ResultSet results, int maxRows, SqlExecutor context) {
        this.statement = statement;
        this.results = results;
        this.maxRows = maxRows;
        this.context = context;
    }

    public SqlExecutor getContext() { return context; }

    public void setForwardOnly(boolean forwardOnly) { this.forwardOnly = forwardOnly; }

    /** The columns of the rows. */
    public ColumnInfo[] getRowData() throws Exception {
        // The column metadata is read once, on first use, and reused after that; JDBC column c
        // maps to index c - 1.
        if (columns == null) {
            ResultSetMetaData md = results.getMetaData();
            columns = new ColumnInfo[md.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                int c = i + 1;
                ColumnInfo3 src = new ColumnInfo3(i, md.getCatalogName(c), md.getSchemaName(c), md.getTableName(c), md.getColumnName(c),
                        md.getColumnType(c), 0, md.getColumnDisplaySize(c), md.getPrecision(c), md.getScale(c), false, md.isSearchable(c), false,
                        md.isNullable(c) != ResultSetMetaData.columnNoNulls, md.isReadOnly(c), false, md.isAutoIncrement(c), null, null, null);
                columns[i] = ColumnInfo.create(i, md.getTableName(c), null, md.getColumnName(c), md.getColumnLabel(c), src);
            }
        }
        return columns;
    }

    public int getColumnCount() {
        try {
            return getRowData().length;
        } catch (Exception ex) {
            throw new IllegalStateException("The columns of the result could not be read.", ex);
        }
    }

    public boolean next() throws Exception {
        // Replay from the cache: with 5 rows cached and row 1, next() returns rows[2] without
        // calling the driver.
        if (row + 1 < rows.size()) {
            current = rows.get(++row);
            return true;
        }
        // The cap is checked before results.next(), so the driver is not advanced past maxRows;
        // current becomes null, so getColumnValue fails afterwards.
        if ((maxRows > 0 && row + 1 >= maxRows) || !results.next()) {
            current = null;
            return false;
        }
        // getRowData() fixes the width of each row before any value is copied.
        Object[] values = new Object[getRowData().length];
        for (int i = 0; i < values.length; i++) values[i] = results.getObject(i + 1);
        if (!forwardOnly) rows.add(values);
        row++;
        current = values;
        return true;
    }

    public boolean first() throws Exception { return absolute(0); }

    /** Moves to a row (from 0); a forward-only result only moves on. */
    public boolean absolute(int target) throws Exception {
        // Going back is refused only when forward only; moving forward is still allowed.
        if (target < row && forwardOnly) throw new SqlException("RealResultSet", "The result is forward only: row " + target + " was passed.");
        // Rewinds by setting row just before the target so that next() serves rows[target] from
        // the cache; example: cache of 5, absolute(2) sets row to 1, then next() returns rows[2].
        if (target < row || (target < rows.size() && !forwardOnly)) {
            row = target - 1;
            return next();
        }
        // Steps forward one row at a time and returns false when the result ends (or the cap is
        // reached) before the target.
        while (row < target) {
            if (!next()) return false;
        }
        return true;
    }

    public Object getColumnValue(int column) throws Exception {
        if (current == null) throw new SqlException("RealResultSet", "There is no current row.");
        if (column < 0 || column >= current.length) throw new SqlException("RealResultSet", "Column index " + column + " is out of range.");
        return current[column];
    }

    public Object getValueAt(int targetRow, int column) throws Exception {
        // When targetRow is already current, no cursor call is made at all.
        if (targetRow != row && !absolute(targetRow)) throw new SqlException("RealResultSet", "Row " + targetRow + " is past the last row.");
        return getColumnValue(column);
    }

    /** -1: the result holds rows. */
    public int getUpdateCount() { return -1; }

    public void close() throws Exception {
        // The finally block clears the cache and closes the statement even if results.close()
        // throws; a null statement is skipped.
        try {
            results.close();
        } finally {
            rows.clear();
            current = null;
            if (statement != null) statement.close();
        }
    }
}
