package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** The further attributes (name/value pairs) of a column, carried over when a column is copied. */
public final class ColumnAttributes {
    private ColumnAttributes() {
    }

    /** A copy of the column's attribute list, empty for null. */
    public static List of(ColumnInfo3 column) {
        return column == null ? new ArrayList() : column.getAttributes();
    }
}
