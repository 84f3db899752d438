package ValvoTo;

/** A window function (ROW_NUMBER() OVER (...)); evaluated by the server. */
public class WindowFunctionNode extends ExprNode implements AtomicNode {
    private final FunctionCall function;

    protected WindowFunctionNode(FunctionCall function, Node parent) {
        super(function, function.getName(), parent, true);
        this.function = function;
    }

    /** The node of the call, with the function name upper-cased. */
    public static LeafNode create(FunctionCall call, Node parent) {
        FunctionCall f = new FunctionCall(call.getName().toUpperCase(), call.getAlias(), call.getArguments(), call.isAliased(), call.isDistinct());
        f.setOverClause(call.getOverClause());
        return new WindowFunctionNode(f, parent);
    }

    public FunctionCall getFunction() { return function; }

    @Override
    public boolean isDerived() { return true; }
}
