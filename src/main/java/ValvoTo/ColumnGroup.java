package ValvoTo;

import java.util.List;

/** The planner columns that read one table, in the order they were resolved. */
public interface ColumnGroup {
    List<BaseColumnNode> getColumns();
}
