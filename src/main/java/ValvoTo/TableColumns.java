package ValvoTo;

import java.util.List;

/** The planner columns of one table. */
public interface TableColumns {
    void addColumn(ColumnNode column);

    List<ColumnNode> asList();
}
