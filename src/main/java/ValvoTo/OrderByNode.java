package ValvoTo;

/** The ORDER BY items of a query, as one planner root. */
public class OrderByNode extends ExprNode {
    private final NodeList<OrderItem> orderBy;

    public OrderByNode(NodeList<OrderItem> orderBy) {
        super(null, "ORDER BY", null, true);
        this.orderBy = orderBy;
        setClause(CLAUSE_ORDER_BY);
    }

    public NodeList<OrderItem> getOrderBy() { return orderBy; }

    @Override
    public boolean isRangeable() { return true; }
}
