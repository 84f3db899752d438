package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves one query of a statement for the planner: its tables first, then, in subclasses, its
 * columns, which it hands to a MetadataSource. The builder of a nested query has the builder of
 * the query around it as parent. C is the connection the builder reads its metadata from.
 */
public abstract class BaseBuilder<C>
{
	private final C connection;
	private final SqlNode query;
	private final BaseBuilder<C> parent;
	private final List<QueryBuilder<C>> builders = new ArrayList<QueryBuilder<C>>();
	private int currentClause;

	protected BaseBuilder(C connection, SqlNode query, BaseBuilder<C> parent)
	{
		this.connection = connection;
		this.query = query;
		this.parent = parent;
	}

	/** Runs from the subclass's constructor: the builder starts in the select list. */
	protected void initialize()
	{
		this.currentClause = Node.CLAUSE_SELECT;
	}

	public C getConnection() { return this.connection; }

	public SqlNode getQuery() { return this.query; }

	public BaseBuilder<C> getParent() { return this.parent; }

	/** The clause being resolved (Node.CLAUSE_SELECT, ...). */
	public int getCurrentClause() { return this.currentClause; }

	/** Resolves the query's tables and columns and hands them to the plan. */
	public void build(MetadataSource plan) throws Exception
	{
		this.reset(this.builders);
		this.resolveTables(plan, this.query);
		this.bindResults(this.currentClause, plan);
	}

	/** The tables of the query: its FROM table, with the joins it heads. */
	protected ArrayList<PropertyPath> resolveTables(MetadataSource plan, SqlNode query) throws Exception
	{
		ArrayList<PropertyPath> tables = new ArrayList<PropertyPath>();
		PropertyPath from = this.resolveDefaultJoin(query);
		if (from != null)
			tables.add(from);
		return tables;
	}

	/** The FROM table of the query, as the parser gave it. */
	protected PropertyPath resolveDefaultJoin(SqlNode query)
	{
		return query.getParent();
	}

	/** Forgets what an earlier build left, so that a rebuild starts anew. */
	protected void reset(List<QueryBuilder<C>> builders)
	{
		builders.clear();
		this.currentClause = Node.CLAUSE_SELECT;
	}

	/** Hands the resolved columns to the plan. */
	protected abstract void bindResults(int clause, MetadataSource plan) throws Exception;
}
