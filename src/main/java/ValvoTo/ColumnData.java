package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra attributes of a column description (such as IsPseudoColumn), as a list that a copy of
 * the description carries on its own.
 */
public class ColumnData extends ArrayList<Object> {

    /** A copy of the column's attributes; changing it leaves the column's own list as it was. */
    public static ColumnData copyOf(ColumnInfo3 column) {
        ColumnData d = new ColumnData();
        List<?> attributes = column == null ? null : ColumnAttributes.of(column);
        if (attributes != null) d.addAll(attributes);
        return d;
    }
}
