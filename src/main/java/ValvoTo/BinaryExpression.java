/*
 * Holds the two sides and the operator of a condition tree node. Visitors reach the node before
 * its sides. clone copies each side and keeps the same operator, and the constructor attaches the
 * copies to the new node.
 */
package ValvoTo;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryExpression extends ConditionExpr {

    private AbstractRowProcessor left;
    private final LogicOperator operator;
    private AbstractRowProcessor right;

    public BinaryExpression(AbstractRowProcessor left, LogicOperator operator, AbstractRowProcessor right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
        // Either side may be null; only a non-null side gets attach(this).
        if (left != null) left.attach(this);
        if (right != null) right.attach(this);
    }

    public AbstractRowProcessor getLeft() { return left; }

    public AbstractRowProcessor getRight() { return right; }

    public void setLeft(AbstractRowProcessor left) { this.left = left; }

    public void setRight(AbstractRowProcessor right) { this.right = right; }

    public LogicOperator getOperator() { return operator; }

    public LogicOperator getLogicOperator() { return operator; }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        // Pre-order: the visitor sees this node first, then the left side, then the right; a null
        // side is skipped.
        visitor.visitClause(this);
        if (left != null) left.handle(visitor);
        if (right != null) right.handle(visitor);
    }

    @Override
    public Object clone() {
        return new BinaryExpression((AbstractRowProcessor) copy(left), operator, (AbstractRowProcessor) copy(right));
    }
}
