/*
 * Wraps an AND/OR expression as a planner node labelled with the operator's upper-cased name, e.g.
 * AND, and keeps its two operand nodes in child slots 0 and 1.
 */
package ValvoTo;

/** AND / OR of two conditions in the planner tree. */
public class BinaryNode extends ExprNode implements CompoundExpression {
    private final BinaryExpression expression;
    private final JoinClause join;

    public BinaryNode(BinaryExpression expression, Node parent, JoinClause join, boolean inWhere) {
        super(expression, expression.getOperator().name().toUpperCase(), parent, true);
        this.expression = expression;
        this.join = join;
        if (inWhere) setClause(CLAUSE_WHERE);
    }

    public JoinClause getJoin() { return join; }

    public void setLeft(LeafNode left) { setSide(0, left); }

    public void setRight(LeafNode right) { setSide(1, right); }

    private void setSide(int i, LeafNode n) {
        while (getChildren().size() <= i) getChildren().add(null);
        getChildren().set(i, n);
        if (n != null) n.setParentNode(this);
    }

    @Override
    public Node getLeft() { return getChildren().get(0); }

    @Override
    public Node getRight() { return getChildren().get(1); }

    @Override
    public LogicOperator getOperator() { return expression.getOperator(); }
}
