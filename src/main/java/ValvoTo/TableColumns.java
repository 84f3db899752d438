package ValvoTo;

import java.util.List;

/** The planner columns of one table. */
public interface TableColumns extends ColumnGroup {
    /** The table's position among the tables of the query, -1 until set. */
    int getIndex();

    void setIndex(int index);

    void addColumn(BaseColumnNode column);

    List<BaseColumnNode> asList();

    @Override
    default List<BaseColumnNode> getColumns() { return asList(); }
}
