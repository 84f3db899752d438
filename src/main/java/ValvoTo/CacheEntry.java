package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of one table, in order, as the metadata gave them.
 */
public class CacheEntry {

    private final List<ColumnInfo3> columns = new ArrayList<ColumnInfo3>();

    public CacheEntry() {
    }

    public CacheEntry(ColumnInfo3[] items) {
        if (items != null) for (ColumnInfo3 c : items) columns.add(c);
    }

    public CacheEntry(List<? extends ColumnInfo3> items) {
        if (items != null) columns.addAll(items);
    }

    public void addColumn(ColumnInfo3 column) { columns.add(column); }

    public int getColumnCount() { return columns.size(); }

    public boolean isEmpty() { return columns.isEmpty(); }

    public ColumnInfo3 getColumn(int i) { return columns.get(i); }

    public ColumnInfo3 item(int i) { return columns.get(i); }

    /** The column with this name or alias, ignoring case, or null. */
    public ColumnInfo3 getColumn(String name) {
        int i = indexOf(name, name);
        return i < 0 ? null : columns.get(i);
    }

    public boolean hasColumn(String name) { return getColumn(name) != null; }

    public ColumnInfo3[] getColumns() { return columns.toArray(new ColumnInfo3[0]); }

    public ColumnInfo3[] toArray() { return getColumns(); }

    public String getColumnName(int i) { return columns.get(i).getColumnName(); }

    /** The column's name as the table has it; a SqlException when the table has no such column. */
    public String getColumnName(String name) throws SqlException {
        ColumnInfo3 c = getColumn(name);
        if (c == null) throw new SqlException("CacheEntry", "The table has no column [" + name + "].");
        return c.getColumnName();
    }

    public String getTableName(int i) { return columns.get(i).getTableName(); }

    /** A property of column i (such as IsPseudoColumn), or null. */
    public String getProperty(int i, String property) { return columns.get(i).getProperty(property); }

    public String getAlias(int i) { return columns.get(i).getAlias(); }

    public boolean isKey(int i) { return columns.get(i).isKey(); }

    public boolean isKeyColumn(int i) { return isKey(i); }

    /** The i-th key column. */
    public ColumnInfo3 getKeyColumn(int i) {
        for (ColumnInfo3 c : columns) if (c.isKey() && i-- == 0) return c;
        return null;
    }

    /** True when the table has a column of the same name. */
    public boolean isMatched(ColumnInfo3 column) {
        return column != null && indexOf(column.getColumnName(), null) >= 0;
    }

    /** True when column i is a key or the table has no key: the column takes part in row lookups. */
    public boolean isIncluded(int i) {
        if (isKey(i)) return true;
        for (ColumnInfo3 c : columns) if (c.isKey()) return false;
        return true;
    }

    public boolean isReadOnly(String name) {
        ColumnInfo3 c = getColumn(name);
        return c != null && c.isReadOnly();
    }

    /** A property of the named column, or null. */
    public String getColumnProperty(String name, String property) {
        ColumnInfo3 c = getColumn(name);
        return c == null ? null : c.getProperty(property);
    }

    /**
     * The position of the column, or -1. key is the column name, or its dotted name parts (the last
     * part is the column, the one before it the table or alias); alias is compared with the
     * column's alias. Names compare ignoring case.
     */
    public int indexOf(Object key, String alias) {
        String name = null, table = null;
        if (key instanceof String[]) {
            String[] parts = (String[]) key;
            if (parts.length > 0) name = parts[parts.length - 1];
            if (parts.length > 1) table = parts[parts.length - 2];
        } else if (key != null) {
            name = key.toString();
        }
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo3 c = columns.get(i);
            if (table != null && !table.equalsIgnoreCase(c.getTableAlias()) && !table.equalsIgnoreCase(c.getTableName())) continue;
            if (name != null && name.equalsIgnoreCase(c.getColumnName())) return i;
            if (alias != null && alias.equalsIgnoreCase(c.getAlias())) return i;
        }
        return -1;
    }

    public int findIndex(String name, String alias) { return indexOf(name, alias); }

    public void add(ColumnInfo3 column) { columns.add(column); }

    /** Removes that column (the same object); true when it was there. */
    public boolean remove(ColumnInfo3 column) { return columns.remove(column); }

    /** The position of that column (the same object), or -1. */
    public int indexOf(ColumnInfo3 column) { return columns.indexOf(column); }

    public void set(int i, ColumnInfo3 column) { columns.set(i, column); }
}
