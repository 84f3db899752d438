package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/**
 * The rows of an updatable row set changed since they were read, keyed by row index.
 */
class RowCache {
    private final Map<Integer, RowBuffer> rows = new HashMap<Integer, RowBuffer>();

    public boolean contains(int rowIndex) {
        return rows.containsKey(rowIndex);
    }

    public RowBuffer get(int rowIndex) {
        return rows.get(rowIndex);
    }

    /** Keeps the values as the row at rowIndex, replacing any earlier one. */
    public void put(int rowIndex, Object[] values) {
        RowBuffer row = new RowBuffer(null);
        for (int i = 0; values != null && i < values.length; i++) row.set(i, values[i]);
        rows.put(rowIndex, row);
    }

    public void remove(int rowIndex) {
        rows.remove(rowIndex);
    }
}
