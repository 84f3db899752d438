package ValvoTo;

import java.util.Hashtable;

/** The container of the select items (or ORDER BY items) of a query, with the ORDER BY item of each node. */
public class ResultSource2 extends ExprNode {
    private final NodeList<?> items;
    private Hashtable<LeafNode, OrderItem> orderItems = new Hashtable<LeafNode, OrderItem>();
    private final java.util.Set<LeafNode> ordered = new java.util.HashSet<LeafNode>();

    public ResultSource2(NodeList<?> items, NodeList<OrderItem> orderBy) {
        super(null, "RESULT", null, true);
        this.items = items != null ? items : orderBy;
        // the GROUP BY items when there are any, else the ORDER BY items
        setClause(items != null ? CLAUSE_GROUP_BY : CLAUSE_ORDER_BY);
    }

    public NodeList<?> getItems() { return items; }

    public void setOrderItemMap(Hashtable<LeafNode, OrderItem> map) { this.orderItems = map; }

    public OrderItem getOrderItem(LeafNode node) { return orderItems.get(node); }

    /** Marks a select item that an ORDER BY item sorts by. */
    public void markOrdered(LeafNode node) { ordered.add(node); }

    public boolean isOrdered(LeafNode node) { return ordered.contains(node); }
}
