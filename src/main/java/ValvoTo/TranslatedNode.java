package ValvoTo;

/** A planner node turned into SQL text for the server, with the node it came from. */
public class TranslatedNode {
    private final LeafNode node;
    private final String sql;

    public TranslatedNode(LeafNode node, String sql) {
        this.node = node;
        this.sql = sql;
    }

    public LeafNode getNode() { return node; }

    public String getSql() { return sql; }

    @Override
    public String toString() { return sql; }
}
