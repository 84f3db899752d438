package ValvoTo;

/**
 * What a provider knows of a query it runs: the command it was given, run as a query.
 */
public class QueryStatementMetadata extends BasicStatementMetadata {

    private final Object command;

    public QueryStatementMetadata(Object command) {
        super(StatementKind.Query);
        this.command = command;
    }

    @Override
    public Command getOptions() {
        return command instanceof Command ? (Command) command : null;
    }

    @Override
    public ExecutionContext getContext() {
        return command instanceof ExecutionContext ? (ExecutionContext) command : null;
    }
}
