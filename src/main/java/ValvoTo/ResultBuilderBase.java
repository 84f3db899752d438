package ValvoTo;

/**
 * Builds a context C from the query nodes of a database D. A context node is first given the
 * context (visitContextNode); every node is then visited.
 */
public abstract class ResultBuilderBase<C, D> {
	protected final D database;

	protected ResultBuilderBase(D database) {
		this.database = database;
		initialize(database);
	}

	/** Runs once, from the constructor, before any node is visited. */
	protected abstract void initialize(D db);

	public abstract C getContext();

	public C build(QueryNode<D> node) throws Exception {
		if (node instanceof ContextNode)
			visitContextNode((ContextNode<D>) node, database);
		return visit(node, database);
	}

	protected abstract C visit(QueryNode<D> node, D db) throws Exception;

	protected abstract C visitContextNode(ContextNode<D> node, D db) throws Exception;
}
