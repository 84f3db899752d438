package ValvoTo;

import java.util.List;

/**
 * The parsed plan of a SELECT: its columns, source, conditions, grouping, ordering and limits.
 */
public interface PlanNode {
    List<? extends ColumnNode> getColumns();

    boolean isSelectAll();

    boolean isDistinct();

    /** The table or table function that the query reads. */
    PropertyPath getSource();

    Object getWhere();

    List<? extends Object> getJoins();

    List<? extends Object> getGroupBy();

    Object getHaving();

    List<? extends Object> getOrderBy();

    Object getLimit();
}
