/*
 * Result builder whose context is a single QueryPlanner, created in initialize and set disabled.
 * Visiting passes that same context to context nodes and returns it.
 */
package ValvoTo;

public class ResultBuilder extends ResultBuilderBase<QueryContext, Database>
{
	private QueryPlanner builder;
	
	ResultBuilder(Database database)
	{
		super(database);
	}
	
	@Override
	protected void initialize (Database db)
	{
		builder = new QueryPlanner();
		configure(false);
	}
	
	@Override
	public QueryContext getContext()
	{
		// Returns null until initialize has run, since the field has no initializer.
		return builder;
	}
	
	private void configure(boolean setting)
	{
		QueryContext sbuilder = getContext();
		sbuilder.setEnabled(setting);
	}
	
	@Override
	protected QueryContext visit(QueryNode<Database> node, Database db) throws Exception
	{
		if(node instanceof ContextNode)
		{
			((ContextNode<Database>) node).prepareContext(getContext());
		}
		return getContext();
	}
	
	@Override
	protected QueryContext visitContextNode(ContextNode<Database> node, Database db) throws Exception
	{
      node.setContext(getContext());
		 
      return getContext();
	}
}
