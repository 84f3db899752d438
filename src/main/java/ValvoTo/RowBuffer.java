package ValvoTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One row being built or read: its values by position, with the cells appended by row sources. */
public class RowBuffer {
    private static final Object UNSET = new Object();
    private final ColumnInfo3[] columns;
    private final List<Object> values = new ArrayList<Object>();

    /** A row of the given columns (null when unknown) with one unset slot per entry of initial, which gives only the size. */
    public RowBuffer(ColumnInfo3[] columns, Object[] initial) {
        this.columns = columns;
        if (initial != null) for (int i = 0; i < initial.length; i++) values.add(UNSET);
    }

    public RowBuffer(ColumnInfo3[] columns) {
        this(columns, null);
    }

    public ColumnInfo3[] getColumns() { return columns; }

    public int size() { return values.size(); }

    public void clear() { values.clear(); }

    public void addCell(Cell cell) { values.add(cell); }

    public void set(int index, Object value) {
        while (values.size() <= index) values.add(UNSET);
        values.set(index, value);
    }

    public boolean isSet(int index) {
        return index >= 0 && index < values.size() && values.get(index) != UNSET;
    }

    /** The value at index; converted to sqlType unless that is -99 (as stored). */
    public Object get(int index, int sqlType) throws SqlException {
        if (!isSet(index)) return null;
        Object v = ConverterFactory.get(true).unwrap(values.get(index));
        return sqlType == -99 ? v : ConverterFactory.get(true).convert(v, sqlType, 0);
    }

    @Override
    public int hashCode() {
        Object[] plain = new Object[values.size()];
        for (int i = 0; i < plain.length; i++) {
            Object v = ConverterFactory.get(true).unwrap(values.get(i));
            plain[i] = v instanceof byte[] ? Arrays.hashCode((byte[]) v) : v;
        }
        return Arrays.hashCode(plain);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RowBuffer && ((RowBuffer) o).values.equals(values);
    }
}
