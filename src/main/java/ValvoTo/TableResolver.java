package ValvoTo;

/**
 * Resolves the names of a statement against its connection: the tables in scope, the parameters
 * and variables, and the function calls.
 */
public class TableResolver {

    private final DatabaseConnection connection;
    private final ScopeInfo scope;
    private final ParameterList parameters;

    public TableResolver(DatabaseConnection connection, SqlNode statement, ParameterList parameters) {
        this.connection = connection;
        this.scope = new ScopeInfo(statement, null);
        this.parameters = parameters;
    }

    public ConnectionProperties4 getConnection() {
        return connection;
    }

    public ParameterList getParameters() {
        if (parameters != null) return parameters;
        return connection != null ? connection.getParameters() : new ParameterList();
    }

    public ParameterList getVariables() {
        return connection != null ? connection.getVariables() : new ParameterList();
    }

    public ScopeInfo getScope() {
        return scope;
    }

    /** An aggregate when it is one by name and has no OVER clause; run in the engine when the connection lacks it. */
    public FunctionResult resolveFunction(FunctionCall func) {
        boolean aggregate = func.getOverClause() == null && FunctionNames.isAggregate(func.getName());
        boolean local = connection != null && !connection.supportsFunction(func.getName());
        return new FunctionResult(func, aggregate, local);
    }
}
