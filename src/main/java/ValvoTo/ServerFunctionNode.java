package ValvoTo;

/** A function evaluated by the server, with its compiled form for the cases the engine evaluates. */
public class ServerFunctionNode extends ExprNode {
    private final FunctionCall function;
    private final CompiledExpression compiled;
    private final ConnectionProvider provider;

    public ServerFunctionNode(FunctionCall function, CompiledExpression compiled, String name, Node parent,
                              ConnectionProvider provider) {
        super(function, name, parent, true);
        this.function = function;
        this.compiled = compiled;
        this.provider = provider;
    }

    public FunctionCall getFunction() { return function; }

    public CompiledExpression getCompiled() { return compiled; }

    public ConnectionProvider getProvider() { return provider; }
}
