package ValvoTo;

/** DISTINCT over the select items below it; planned before the other roots. */
public class DistinctNode extends ExprNode {
    public DistinctNode(FunctionCall function, Node parent) {
        super(function, "DISTINCT", parent, true);
    }
}
