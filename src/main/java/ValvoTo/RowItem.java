/*
 * Holds a row's values by name in a RowGroup, or by position when a column map and a value vector
 * are both set. Reads and writes try the position first and fall back to the group, so a map
 * without values, or a name mapped past the values' end, sends the call to the group. getNames,
 * getValue and getData build on that rule. The literal flag is passed on to getData; the other
 * flags are only stored.
 */
package ValvoTo;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row held as a RowGroup of named values. Values set by position (setValues with a column map
 * or a column list) are read by name through the map.
 */
public class RowItem implements ColumnReference, RowChange {
    private final RowGroup group;
    private boolean initialized, literal, overridden;
    private HashMap indexMap;
    private Vector values;
    private Vector columns;

    public RowItem(RowGroup group) {
        this(group, false);
    }

    public RowItem(RowGroup group, boolean initialized) {
        // A null group becomes an empty one, so every method can call group without a null check.
        this.group = group == null ? new RowGroup() : group;
        this.initialized = initialized;
    }

    public RowGroup getGroup() { return group; }

    public boolean isInitialized() { return initialized; }

    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    /** The row by position: its names and values. */
    public RowData getData() {
        String[] names = getNames();
        Vector v = new Vector(names.length);
        for (String n : names) v.add(getValue(n));
        return new RowData(literal, java.util.Arrays.asList(names), v, null);
    }

    /**
     * Scans the map linearly, matching names ignoring case as the group does; gives -1 when no map
     * is set or the name is absent.
     */
    private int position(String name) {
        if (indexMap == null || name == null) return -1;
        for (Object o : indexMap.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) o;
            if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) return ((Number) e.getValue()).intValue();
        }
        return -1;
    }

    /**
     * With map {ID=0, Name=1} and values [7, x], getValue("name") gives x; a name not in the map,
     * or mapped past the values' end, reads the group's first value.
     */
    public Object getValue(String name) {
        int i = position(name);
        if (i >= 0 && values != null && i < values.size()) return values.get(i);
        return group.getValue(name);
    }

    public Object getValueAt(int index) {
        String[] names = getNames();
        return index >= 0 && index < names.length ? getValue(names[index]) : null;
    }

    public String[] getNames() {
        // Sized by the values, not the map: positions that no name maps to stay null, and names
        // mapped past the end are dropped.
        if (indexMap != null && values != null) {
            String[] names = new String[values.size()];
            for (Object o : indexMap.entrySet()) {
                java.util.Map.Entry e = (java.util.Map.Entry) o;
                int i = ((Number) e.getValue()).intValue();
                if (i < names.length) names[i] = String.valueOf(e.getKey());
            }
            return names;
        }
        // Without positions, the group's names in the order they were added.
        Vector<String> names = group.listNames(null, false);
        return names.toArray(new String[names.size()]);
    }

    public void set(String name, String value) {
        int i = position(name);
        // Same rule as getValue, so a value written here reads back through the same path.
        if (i >= 0 && values != null && i < values.size()) {
            values.set(i, value);
            return;
        }
        try {
            group.setProperty(name, value);
        } catch (SqlException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void put(String name, String value) { set(name, value); }

    public void bind(String column, String value) { set(column, value); }

    public void setValue(String name, ConstantValue value) { set(name, value == null ? null : value.asString(null)); }

    public String getAttribute(String name) { return group.getAttribute(name, false); }

    /** The column metadata of the name from the columns set on the row, or null. */
    public Object getColumn(String name) {
        if (columns == null) return null;
        for (Object c : columns) {
            if (c instanceof ColumnInfo3 && name.equalsIgnoreCase(((ColumnInfo3) c).getColumnName())) return c;
        }
        return null;
    }

    public boolean hasIndexMap() { return indexMap != null; }

    public HashMap getIndexMap() { return indexMap; }

    public void setColumnMap(HashMap map) { this.indexMap = map; }

    public void setValues(Vector values) { this.values = values; }

    public void setLiteral(boolean literal) { this.literal = literal; }

    public boolean isLiteral() { return literal; }

    public void setColumns(Vector columns) { this.columns = columns; }

    public void setOverridden(boolean overridden) { this.overridden = overridden; }

    public boolean isOverridden() { return overridden; }

    public void setPositions(HashMap<String, Integer> positions) { this.indexMap = positions; }
}
