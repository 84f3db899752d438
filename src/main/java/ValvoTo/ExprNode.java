package ValvoTo;

/** Base of the planner's non-column nodes: the expression they stand for and their tree state. */
public abstract class ExprNode implements LeafNode {
    private final Node.State state;
    private final SqlExpr expression;

    protected ExprNode(SqlExpr expression, String text, Node parent, boolean container) {
        this.state = new Node.State(parent, container);
        this.expression = expression;
        state.text = text != null ? text : expression != null ? expression.toString() : null;
    }

    @Override
    public Node.State state() { return state; }

    public SqlExpr getExpression() { return expression; }

    @Override
    public String toString() { return getText(); }
}
