package ValvoTo;

/**
 * The OVER clause of a window function as the parser reads it: its PARTITION BY expressions, its
 * ORDER BY items and its frame (ROWS or RANGE ..., as written). Written back as its text.
 */
public class over {
    private final NodeList<Expression> partitionBy;
    private final NodeList<OrderItem> orderBy;
    private final String frame;
    private final String text;

    public over(NodeList<Expression> partitionBy, NodeList<OrderItem> orderBy, String frame, String text) {
        this.partitionBy = partitionBy;
        this.orderBy = orderBy;
        this.frame = frame;
        this.text = text;
    }

    public NodeList<Expression> getPartitionBy() { return partitionBy; }

    public NodeList<OrderItem> getOrderBy() { return orderBy; }

    /** The frame, or null when the clause has none. */
    public String getFrame() { return frame; }

    @Override
    public String toString() { return text; }
}
