package ValvoTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A row by position: its values and the columns they belong to, given as a map from column name
 * to position, or as a list or array of names or column metadata in position order. literal
 * marks values that are SQL literals.
 */
public class RowData {
    private final boolean literal;
    private final Object columns;
    private final Vector values;
    private final Object extra;

    public RowData(boolean literal, Object columns, Vector values, Object extra) {
        this.literal = literal;
        this.columns = columns;
        this.values = values == null ? new Vector() : values;
        this.extra = extra;
    }

    public boolean isLiteral() { return literal; }

    public Vector getValues() { return values; }

    public Object getExtra() { return extra; }

    /** The column names in position order. */
    public List<String> getNames() {
        List<String> names = new ArrayList<String>();
        if (columns instanceof Map) {
            for (Object o : ((Map) columns).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                int i = ((Number) e.getValue()).intValue();
                while (names.size() <= i) names.add(null);
                names.set(i, String.valueOf(e.getKey()));
            }
        } else if (columns != null) {
            Object[] list = columns instanceof List ? ((List) columns).toArray() : (Object[]) columns;
            for (Object c : list) names.add(c instanceof ColumnInfo3 ? ((ColumnInfo3) c).getColumnName() : String.valueOf(c));
        }
        return names;
    }

    /** The value of a column position, as text; null when it has none. */
    public String getValue(int index) {
        Object v = index < values.size() ? values.get(index) : null;
        return v == null ? null : v instanceof ConstantValue ? ((ConstantValue) v).asString(null) : v.toString();
    }
}
