package ValvoTo;

/** AND or OR of two planner conditions. */
public interface CompoundExpression extends LeafNode {
    Node getLeft();

    Node getRight();

    LogicOperator getOperator();
}
