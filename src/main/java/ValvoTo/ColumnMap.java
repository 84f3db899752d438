package ValvoTo;

import java.util.HashMap;

/** Columns of other tables mapped onto the columns of the table a WHERE fragment is built for. */
public class ColumnMap extends HashMap<ColumnNode, ColumnNode> {
}
