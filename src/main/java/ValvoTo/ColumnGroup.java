package ValvoTo;

import java.util.ArrayList;

/** The planner columns that read one table, in the order they were resolved. */
public class ColumnGroup extends ArrayList<ColumnNode> {
    private final String table;

    public ColumnGroup(String table) {
        this.table = table;
    }

    public String getTable() { return table; }

    public ColumnGroup b() { return this; }
}
