package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A table that the in-memory store keeps: its name, its columns (looked up by name ignoring
 * case) and its rows.
 */
public class TableResult {
    private final TableRef tableRef;
    private final List<ColumnInfo3> columns = new ArrayList<ColumnInfo3>();
    private HashMap<String, Integer> columnMap;
    private final List<ColumnReference> rows = new ArrayList<ColumnReference>();

    /** columns: the ColumnInfo3 of a created table, or null for a table that inserts shape. */
    public TableResult(TableRef tableRef, List columns) {
        this.tableRef = tableRef;
        if (columns != null) {
            for (Object c : columns) add((ColumnInfo3) c);
        }
    }

    private void add(ColumnInfo3 column) {
        if (columnMap == null) columnMap = new HashMap<String, Integer>();
        columnMap.put(column.getColumnName().toUpperCase(), columns.size());
        columns.add(column);
    }

    public TableRef getTableRef() { return tableRef; }

    /** Adds a column of this name as text, unless the table has it. */
    public void addColumn(ColumnNode column) {
        if (indexOf(column.getName()) < 0) add(new ColumnInfo3(column.getName(), java.sql.Types.VARCHAR, 2000));
    }

    /** The position of a column (from 0), or -1. */
    public int indexOf(String name) {
        Integer i = columnMap == null || name == null ? null : columnMap.get(name.toUpperCase());
        return i == null ? -1 : i;
    }

    /** Column names (upper case) to positions; null until the table has columns. */
    public HashMap getColumnMap() { return columnMap; }

    public ColumnInfo3[] getColumns() { return columns.toArray(new ColumnInfo3[columns.size()]); }

    public int getColumnCount() { return columns.size(); }

    public List<ColumnReference> getRows() { return rows; }

    public void addRow(ColumnReference row) { rows.add(row); }

    public void clearRows() { rows.clear(); }

    /** Adds a column, unless the table has one of its name. */
    public void addColumn(ColumnInfo3 column) {
        if (indexOf(column.getColumnName()) < 0) add(column);
    }

    /** Adds a text column of this name, unless the table has it. */
    public void addColumnName(String name) {
        if (indexOf(name) < 0) add(new ColumnInfo3(name, java.sql.Types.VARCHAR, 2000));
    }

    /** Adds a row of values in column order (a value per column position, null where none). */
    public void addRow(java.util.Vector values) throws SqlException {
        addRow(new RowItem(new RowGroup("", new RowData(false, columnMap, values, null)), true));
    }
}
