package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the rows of a cached table for a SELECT over it: each row (a ColumnReference of named
 * values) gives the values of the query's columns, * giving every column of the table. A value
 * equal to the null marker reads as SQL NULL.
 */
public class RowListReader {
    private final Config connection;
    private final SelectQuery query;
    private final List<ColumnReference> rows;
    private String nullMarker;
    private Hashtable<String, CacheEntry> tables = new Hashtable<String, CacheEntry>();
    private ColumnInfo3[] columns;
    private int position = -1;

    public RowListReader(Config connection, SelectQuery query, List<ColumnReference> rows) {
        this.connection = connection;
        this.query = query;
        this.rows = rows == null ? new ArrayList<ColumnReference>() : rows;
    }

    public void setNullMarker(String nullMarker) { this.nullMarker = nullMarker; }

    /** The columns of the cached tables, keyed by lower-case table name. */
    public void setTables(Hashtable<String, CacheEntry> tables) {
        this.tables = tables;
        this.columns = null;
    }

    /** The result columns: the table's columns for *, else each named column (VARCHAR when the table lacks it). */
    public ColumnInfo3[] getColumns() {
        if (columns != null) return columns;
        CacheEntry table = tables.isEmpty() ? new CacheEntry() : tables.values().iterator().next();
        List<ColumnInfo3> list = new ArrayList<ColumnInfo3>();
        for (ColumnNode c : query == null ? new NodeList<ColumnNode>() : query.getSelectList()) {
            if (c.isWildcard()) {
                for (ColumnInfo3 t : table.getColumns()) list.add(t);
            } else {
                ColumnInfo3 t = table.getColumn(c.getName());
                list.add(t != null ? t : new ColumnInfo(c.getName(), java.sql.Types.VARCHAR, 0));
            }
        }
        columns = list.toArray(new ColumnInfo3[0]);
        return columns;
    }

    public boolean read() {
        if (position < rows.size()) position++;
        return position < rows.size();
    }

    /** The value of a result column (from 0) of the current row. */
    public Object getValue(int column) throws SqlException {
        if (position < 0 || position >= rows.size()) throw new SqlException("RowListReader", "There is no current row.");
        ColumnInfo3[] cols = getColumns();
        if (column < 0 || column >= cols.length) throw new SqlException("RowListReader", "Column index " + column + " is out of range.");
        Object v = rows.get(position).getValue(cols[column].getColumnName());
        return v != null && v.equals(nullMarker) ? null : v;
    }

    public int getRowCount() { return rows.size(); }

    public Config getConnection() { return connection; }
}
