package ValvoTo;

import java.util.HashSet;

/**
 * The scope a statement is planned in (SessionContext2): its statement and parameters, what the
 * server takes (PlanContext) and the root that unqualified columns of a join are bound to, which
 * the planner then resolves against every table of the join.
 */
public class PlanScope implements SessionContext2
{
	private final DataStatement statement;
	private final ItemList params;
	private final PlanContext catalog;
	private final SessionState session = new SessionState();
	private final PropertyPath root = new TableRef(BaseColumnNode.DEFAULT_ALIAS, BaseColumnNode.DEFAULT_ALIAS);
	private HashSet<PropertyPath> columns = new HashSet<PropertyPath>();
	private ExecutionPlan plan;

	public PlanScope(DataStatement statement, ItemList params, PlanContext catalog)
	{
		this.statement = statement;
		this.params = params;
		this.catalog = catalog;
	}

	public DataStatement getConfig() { return this.statement; }

	public ParamList getConnection() { return this.params == null ? new ParamList() : new ParamList(this.params); }

	public int getTimeout() { return this.statement instanceof ConnectionContext ? ((ConnectionContext) this.statement).getTimeout() : 0; }

	public PlanContext getCatalog() { return this.catalog; }

	/** No outer query hands values into this one. */
	public HandlerDispatcher getStatement() { return null; }

	public ParamInfo lookup(String name) throws Exception { return ReplicationLogger.findParameter(this.params, name); }

	public PropertyPath getRoot() { return this.root; }

	public ExecutionPlan getPlan() { return this.plan; }

	public void setPlan(ExecutionPlan plan) { this.plan = plan; }

	public SessionState getSession() { return this.session; }

	public HashSet<PropertyPath> getColumns() { return this.columns; }

	public void setColumns(HashSet<PropertyPath> columns) { this.columns = columns; }
}
