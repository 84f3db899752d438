package ValvoTo;

/** A statement's plan as it runs: the statement, the planner that resolves it and its session. */
public class ExecutionPlan {
    private final InsertNode statement;
    private final MetadataSource planner;
    private final Session session;

    public ExecutionPlan(InsertNode statement, MetadataSource planner, Session session) {
        this.statement = statement;
        this.planner = planner;
        this.session = session;
    }

    public InsertNode getStatement() { return statement; }

    public MetadataSource getPlanner() { return planner; }

    public Session getSession() { return session; }
}
