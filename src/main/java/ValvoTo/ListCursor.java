package ValvoTo;

import java.util.List;

/**
 * The rows of a table metadata scan, at most maxRows of them (0 for all).
 */
public class ListCursor extends ListDataSet {
    public ListCursor(ColumnInfo3[] columns, List<?> rows, int maxRows) {
        super(columns, maxRows > 0 && rows.size() > maxRows ? rows.subList(0, maxRows) : rows, null);
    }
}
