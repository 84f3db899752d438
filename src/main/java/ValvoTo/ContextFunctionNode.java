package ValvoTo;

/** A function whose value comes from the connection (the current catalog, user or connection id). */
public class ContextFunctionNode extends ExprNode {
    public static final String NAME = "_@@@CONTEXT@@@_";
    private final ConnectionContext2 connection;

    public ContextFunctionNode(String name, Node parent, ConnectionContext2 connection) {
        super(null, name, parent, true);
        this.connection = connection;
    }

    public ConnectionContext2 getConnection() { return connection; }

    @Override
    public boolean isConstant() { return true; }
}
