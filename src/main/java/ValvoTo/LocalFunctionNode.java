package ValvoTo;

/** A scalar function that the engine evaluates itself over its argument values. */
public class LocalFunctionNode extends ExprNode {
    public LocalFunctionNode(String name, Node parent) {
        super(null, name, parent, true);
    }

    @Override
    public boolean isDerived() { return true; }

    @Override
    public boolean isPushable() { return false; }
}
