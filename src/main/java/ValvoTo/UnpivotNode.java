package ValvoTo;

/** The UNPIVOT pseudo function of a table source; its rows come from the engine. */
public class UnpivotNode extends ExprNode implements AtomicNode {
    public UnpivotNode(FunctionCall function, Node parent) {
        super(function, function.getName(), parent, true);
    }

    @Override
    public boolean isDerived() { return true; }
}
