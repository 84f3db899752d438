package ValvoTo;

/**
 * A query statement as the rewriters and the planner see it: its select list, sources and
 * clauses. The statement nodes (InsertNode and its subclasses) provide these.
 */
public interface Plan extends Visitable {

    NodeList<ColumnNode> getColumns();

    PropertyPath getParent();

    AbstractRowProcessor getFilter();

    NodeList<Expression> getGroupBy();

    NodeList<OrderItem> getOrderBy();

    boolean isDistinct();

    Expression getLimit();

    Expression getOffset();
}
