/*
 * Plans the column tree of one query and turns it into SELECT text. getRootNodes groups column
 * nodes by their top-most ancestor, keeps one distinct root as the head and one ORDER-BY-only root
 * as the tail, sorts the rest by position and caches them. resolveAxes then binds each column leaf
 * to a result ordinal, replacing star roots by one clone per column. buildSelectSql emits one
 * parsed statement per where clause from the WhereClauseBuilder. initGroups and setContext must
 * run before anything that builds the roots, and initResolver before needsResolution, resolveAxis,
 * planAxis or buildSelectSql.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class QueryPlanner implements QueryContext
{
	/**
	 * Created once by initResolver; needsResolution, resolveAxis, planAxis and resolveNames use it
	 * with no null check.
	 */
	private WhereClauseBuilder resolver;
	/**
	 * rootNodes stays null until getRootNodes fills it. headNodes and tailNodes start empty; when
	 * set, they hold their root at index 0 followed by that root's flattened descendants.
	 */
	private List<Node> rootNodes, headNodes, tailNodes;
	/**
	 * Every column leaf of the roots, head and tail, rebuilt by applyDuplicateFlags and read by
	 * getVisibleNodes.
	 */
	private List<BaseColumnNode> flatNodes;
	/**
	 * Columns whose k() names a label that star expansion must skip.
	 */
	private NodeList<ColumnNode> filters;
	private Hashtable<PropertyPath, String> aliases;
	/**
	 * Handlers whose sources resolveList binds against each axis along with the roots.
	 */
	private Hashtable<InsertNode, HandlerDispatcher> resultSources;
	private SessionContext2 context;
	/**
	 * The list stored at index 0 is the one initResolver hands to the resolver.
	 */
	private HashMap<Integer, List<PropertyPath>> axesByIndex;
	private TreeMap<String, ColumnGroup> groups;
	/**
	 * sortedFlag enables splitting off the ORDER-BY-only tail root in getRootNodes.
	 */
	private boolean sortedFlag, readOnly, distinct;
	/**
	 * rootCount counts roots used in none of WHERE, ORDER BY or GROUP BY, and grows when a star
	 * root expands; offset and maxRows are only stored and returned.
	 */
	private int rootCount, offset, maxRows;

	/**
	 * groups, context and filters stay null until their setters run; getRootNodes dereferences
	 * groups and context.
	 */
	public QueryPlanner()
	{
		this.readOnly = false;
		this.offset = 0;
		this.maxRows = 0;
		this.rootCount = 0;
		this.axesByIndex = new HashMap<Integer, List<PropertyPath>>();
		this.headNodes = new ArrayList<Node>();
		this.tailNodes = new ArrayList<Node>();
		this.sortedFlag = false;
		this.aliases = new Hashtable<PropertyPath, String>();
		this.resultSources = new Hashtable<InsertNode, HandlerDispatcher>();
	}

	@Override
	public void setDistinct(boolean distinct) { this.distinct = distinct; }

	@Override
	public boolean isDistinct() { return this.distinct; }

	@Override
	public void setReadOnly(boolean temporary) { this.readOnly = temporary; }

	@Override
	public boolean isReadOnly() { return this.readOnly; }

	/**
	 * Must come before the first getRootNodes call, because that result is cached and later groups
	 * are not read.
	 */
	@Override
	public void initGroups(TreeMap<String, ColumnGroup> groups, boolean flag)
	{
		this.groups = groups;
		this.sortedFlag = flag;
	}

	@Override
	public List<Node> getRootNodes() throws Exception
	{
		// Cached result: later calls ignore any change to groups or sortedFlag.
		if(this.rootNodes != null)
			return this.rootNodes;
		Node headNode = null;
		Node tailNode = null;
		HashSet<Node> seen = new HashSet<Node>();
		Iterator<ColumnGroup> it = this.groups.values().iterator();
		while(it.hasNext())
		{
			ColumnGroup entry = it.next();
			Iterator<BaseColumnNode> it2 = entry.getColumns().iterator();
			while(it2.hasNext())
			{
				BaseColumnNode node = it2.next();
				// walk up to the top-most node
				Node tempNode;
				for(tempNode = node; tempNode.getParentNode()!=null; tempNode = tempNode.getParentNode());
				// headNode is overwritten, so when several columns reach distinct roots, the last
				// one met is kept; the distinct root never joins the main list.
				if(tempNode.isDistinctRoot())
				{
					headNode = tempNode;
					continue;
				}
				// A root that only sorts is kept apart as the tail when sortedFlag is set, so it
				// is not counted or resolved as a root.
				if(this.sortedFlag && tempNode.isInOrderBy() && !tempNode.isInWhere())
				{
					tailNode = tempNode;
					continue;
				}
				// The set keeps a root once even when many of its columns lead to it.
				if(!seen.contains(tempNode))
					seen.add(tempNode);
			}
		}
		if(headNode != null)
		{
			// flattenNodes returns a new list, so inserting the head root at index 0 is safe;
			// resolveList and applyDuplicateFlags read only that first element.
			this.headNodes = this.flattenNodes(headNode.getChildren());
			this.headNodes.add(0, headNode);
		}
		if(tailNode != null)
		{
			this.tailNodes = this.flattenNodes(tailNode.getChildren());
			this.tailNodes.add(0, tailNode);
		}
		ArrayList<Node> nodes = new ArrayList<Node>();
		Iterator<Node> it3 = seen.iterator();
		while(it3.hasNext())
		{
			nodes.add(it3.next());
		}
		// HashSet order is arbitrary, so sorting by getPosition restores query order.
		Collections.sort(nodes, new PositionComparator());
		this.rootCount = 0;
		it3 = nodes.iterator();
		while(it3.hasNext())
		{
			Node node = it3.next();
			// Roots [A select item, B in WHERE, C select item] give rootCount 2.
			if(node.isInWhere()
			|| node.isInOrderBy()
			|| node.isInGroupBy())
				continue;
			this.rootCount++;
		}
		// Stored before applyDuplicateFlags, which iterates this.rootNodes.
		this.rootNodes = nodes;
		this.applyDuplicateFlags(true);
		// The statement handler from the context gets the final root list; a null handler is
		// skipped.
		this.applyRowHook(nodes);
		return nodes;
	}

	@Override
	public int getRootCount() { return this.rootCount; }

	@Override
	public int getMaxRows() { return this.maxRows; }

	@Override
	public void setMaxRows(int value) { this.maxRows = value; }

	@Override
	public int getOffset() { return this.offset; }

	@Override
	public void setOffset(int value) { this.offset = value; }

	@Override
	public List<Node> getHeadNodes() { return this.headNodes; }

	@Override
	public List<Node> getTailNodes() { return this.tailNodes; }

	@Override
	public List<PropertyPath> getAxesFor(int index) { return this.axesByIndex.get(Integer.valueOf(index)); }

	/**
	 * Replaces any list already stored under the same index.
	 */
	@Override
	public void setAxesFor(int index, List<PropertyPath> axes)
	{
		if(this.axesByIndex == null)
			this.axesByIndex = new HashMap<Integer, List<PropertyPath>>();
		this.axesByIndex.put(Integer.valueOf(index), axes);
	}

	/**
	 * Only the first call builds the resolver; later calls, even with other flags, do nothing. The
	 * axes come from index 0, or are null when none were stored.
	 */
	@Override
	public void initResolver(int flagA, int flagB) throws Exception
	{
		if(this.resolver == null)
		{
			this.resolver = new WhereClauseBuilder(flagA, flagB, this.context.getCatalog());
			List<PropertyPath> axes = this.axesByIndex.get(Integer.valueOf(0));
			this.resolver.combinePlans(this.getRootNodes(), axes, null);
		}
	}

	@Override
	public boolean needsResolution(PropertyPath item)
	{
		return this.resolver.hasExactPlan(item);
	}

	/**
	 * Null values are dropped because Hashtable rejects null values.
	 */
	@Override
	public void putAlias(PropertyPath item, String value)
	{
		if(value != null)
			this.aliases.put(item, value);
	}

	/**
	 * Returns whether an entry existed before removal.
	 */
	@Override
	public boolean removeAlias(PropertyPath item)
	{
		if(!this.aliases.containsKey(item))
			return false;
		this.aliases.remove(item);
		return true;
	}

	@Override
	public ItemList resolveAxis(PropertyPath item) { return this.resolver.getColumnPlan(item); }

	@Override
	public AxisPlan planAxis(PropertyPath item, int index) throws Exception { return this.resolver.planRange(item, index, null); }

	/**
	 * Binds every root to each axis and splices star expansions into the list in place. For [A, *,
	 * C] where the star gives three clones, the list becomes [A, c1, c2, c3, C]; i jumps by 2,
	 * then by 1 to reach C, and rootCount grows by 2.
	 */
	private void resolveList(List<Node> nodes, boolean flagA, boolean flagB, List<PropertyPath> axes, Hashtable<String, List<ColumnInfo3>> indices, ColumnInfo3[] columns, int baseOffset) throws Exception
	{
		for(int i=0; i<nodes.size(); )
		{
			Node node = nodes.get(i);
			Iterator<PropertyPath> it = axes.iterator();
			while(it.hasNext())
			{
				PropertyPath axis = it.next();
				List<BaseColumnNode> matches = this.resolveNode(flagA, flagB, indices, columns, node, axis, baseOffset);
				if((matches != null) && (matches.size()>0))
				{
					// replace the node by its expanded columns
					nodes.remove(i);
					int index = i;
					Iterator<BaseColumnNode> it2 = matches.iterator();
					while(it2.hasNext())
					{
						BaseColumnNode m = it2.next();
						nodes.add(index++, m);
					}
					int count = matches.size()-1;
					i+=count;
					this.rootCount+=count;
				}
			}
			i++;
		}
		// Only the first element of headNodes and tailNodes, their roots, and every handler source
		// are resolved; their return values are not used, so only bindings made on those nodes
		// take effect.
		Iterator<PropertyPath> it = axes.iterator();
		while(it.hasNext())
		{
			PropertyPath axis = it.next();
			Iterator<Node> extraIt = this.headNodes.iterator();
			if(extraIt.hasNext())
			{
				Node head = extraIt.next();
				this.resolveNode(flagA, flagB, indices, columns, head, axis, baseOffset);
			}
			extraIt = this.tailNodes.iterator();
			if(extraIt.hasNext())
			{
				Node tail = extraIt.next();
				this.resolveNode(flagA, flagB, indices, columns, tail, axis, baseOffset);
			}
			Iterator<HandlerDispatcher> it2 = this.resultSources.values().iterator();
			while(it2.hasNext())
			{
				HandlerDispatcher dispatcher = it2.next();
				Iterator<? extends ScalarSource> it3 = dispatcher.getHandlers().iterator();
				while(it3.hasNext())
				{
					ScalarSource source = it3.next();
					this.resolveNode(flagA, flagB, indices, columns, source, axis, baseOffset);
				}
			}
		}
		// Rebuilds flatNodes from the expanded list without distinct marking.
		this.applyDuplicateFlags(false);
	}

	/**
	 * Depth first: children resolve first, and any clones a child returns are handed to
	 * node.expand(child, r). result is reset after that, so the returned list is non-null only
	 * when this node is itself a star that matched the axis. Nodes whose table does not match the
	 * axis return null without error.
	 */
	private List<BaseColumnNode> resolveNode(boolean aliasIndexed, boolean rawMode, Hashtable<String, List<ColumnInfo3>> indices, ColumnInfo3[] columns, Node node, PropertyPath current, int baseOffset) throws Exception
	{
		List<LeafNode> children = node.getChildren();
		List<BaseColumnNode> result = null;
		if(children != null)
		{
			Iterator<LeafNode> it = children.iterator();
			while(it.hasNext())
			{
				LeafNode child = it.next();
				result = this.resolveNode(aliasIndexed, rawMode, indices, columns, child, current, baseOffset);
				if(result != null)
				{
					Iterator<BaseColumnNode> it2 = result.iterator();
					while(it2.hasNext())
					{
						BaseColumnNode r = it2.next();
						node.expand(child, r);
					}
					result = null;
				}
			}
		}
		if(node instanceof BaseColumnNode)
		{
			BaseColumnNode column = (BaseColumnNode)node;
			// Under a TableSourceRoot, getTableOrBlank().getName() is matched against the axis name;
			// otherwise getTableOrBlank().getAlias()
			// is matched against the axis alias.
			boolean rootCase = this.hasTableSourceRoot(node);
			String s1 = rootCase ? column.getTableOrBlank().getName() : column.getTableOrBlank().getAlias();
			String s2 = rootCase ? current.getName() : current.getAlias();
			if(StringUtil.equalsIgnoreCase(s1, s2))
			{
				boolean done = false;
				// A star becomes one clone per column, skipping filtered names. Its position is
				// baseOffset plus the column index: baseOffset 10 and getOrdinal() 3 give 13.
				if(StringUtil.equalsIgnoreCase(column.getName(), "*"))
				{
					result = new ArrayList<BaseColumnNode>();
					done = true;
					for(ColumnInfo3 col : columns)
					{
						// In rawMode a star takes only columns whose table alias equals the axis
						// alias.
						if(rawMode
						&& !StringUtil.equalsIgnoreCase(col.getTableAlias(), current.getAlias()))
							continue;
						if(!this.matchesFilter(col.getLabel()))
						{
							BaseColumnNode clone = column.copy();
							result.add(clone);
							clone.bindResult(baseOffset + col.getOrdinal(), this.withInternalTableName(aliasIndexed, col, current.getAlias()));
						}
					}
				}
				else
				{
					ColumnInfo3 col = null;
					// An aliased column is first matched by label against j(), before the index
					// lookup.
					if(column.isAliased())
					{
						String name = column.j();
						for(ColumnInfo3 info : columns)
						{
							if(StringUtil.equalsIgnoreCase(info.getLabel(), name))
							{
								col = info;
								break;
							}
						}
					}
					if(col == null)
					{
						// Index keys are lower case: name "Id" with table alias "T" gives "id::t"
						// in rawMode, else "id".
						String key = rawMode ? column.getName()+"::"+column.getTableOrBlank().getAlias() : column.getName();
						key = key.toLowerCase();
						if(indices.containsKey(key))
						{
							List<ColumnInfo3> infos = indices.get(key);
							// More than one candidate under the key is passed to
							// throwAmbiguousColumn with the first label.
							if(infos.size()>1)
							{
								ColumnResolver2.throwAmbiguousColumn(infos.get(0).getLabel(), null);
							}
							col = infos.get(0);
						}
					}
					if(col != null)
					{
						done = true;
						column.bindResult(baseOffset+col.getOrdinal(), this.withInternalTableName(aliasIndexed, col, current.getAlias()));
					}
				}
				// Reached only when the table matched the axis; an unbound column that the engine
				// does not compute is an error naming schema.name, or just the name.
				if(!done
				&& !column.isComputedByEngine())
				{
					String schema = node.k();
					String s = (StringUtil.isEmpty(schema)) ? node.getNameText() : schema+"."+node.getNameText();
					throw new Exception("Column or function '"+s+"' is not recognized");
				}
			}
		}
		return result;
	}

	@Override
	public NameParser[] buildSelectSql(boolean useDistinct, PropertyPath current, ConnectionContext2 connection) throws Exception
	{
		// With native queries on, the table function must carry exactly one string constant
		// argument, returned unparsed as the single statement.
		if(ColumnResolver2.isNativeQueryColumn(current)
		&& this.getContext().getSession().isNativeQueries())
		{
			NodeList<Expression> args = current.getContext().getArguments();
			if((args == null)
			|| (args.size()!=1))
				throw new Exception("The native query cannot be spotted from the SELECT statement with table-valued function");
			StringBuilder output = new StringBuilder();
			ConstantValue value = args.get(0).getConstant();
			if((value == null)
			|| (value.getType() != DataType.STRING))
				throw new Exception("Cannot extract the native query");
			output.append(value.asString("Unknown native query"));
			String sql = output.toString();
			RawNode node = new RawNode(new SqlFormatter(sql), null);
			return new NameParser[] {new NameParser(sql, node, StatementType.UNPARSED)};
		}
		List<PropertyPath> axes = new ArrayList<PropertyPath>();
		// Fills axes in order and maps each to its visible columns.
		Hashtable<PropertyPath, List<BaseColumnNode>> columnMap = this.groupColumnsByAxis(current, axes);
		StringBuilder q = new StringBuilder();
		q.append("SELECT ");
		if(useDistinct)
			q.append("DISTINCT ");
		// noColumns stays true only when every axis has no visible columns.
		boolean noColumns = true;
		Iterator<PropertyPath> it = axes.iterator();
		while(it.hasNext())
		{
			PropertyPath axis = it.next();
			List<BaseColumnNode> columns = columnMap.get(axis);
			if(columns.size() > 0)
			{
				noColumns = false;
				break;
			}
		}
		boolean addComma = false;
		it = axes.iterator();
		while(it.hasNext())
		{
			PropertyPath axis = it.next();
			List<BaseColumnNode> columns = columnMap.get(axis);
			// flagA means a star is needed: no columns, or any column whose j() is "*". flagB
			// means some column is engine-computed or aliased and must still be listed.
			boolean flagA = (columns.size() == 0);
			boolean flagB = false;
			Iterator<BaseColumnNode> it2 = columns.iterator();
			while(it2.hasNext())
			{
				BaseColumnNode column = it2.next();
				flagA = flagA || StringUtil.equalsIgnoreCase(column.j(), "*");
				flagB = flagB || column.isComputedByEngine() || column.isAliased();
			}
			if(flagA)
			{
				DatabaseProvider provider = DatabaseProvider.createDefault();
				NodeList<Expression> nodes = new NodeList<Expression>();
				// A star is emitted when the axis has columns, or when nothing is selected
				// anywhere.
				if(columns.size() > 0 || noColumns)
					nodes.add(new StarColumnRef((columnMap.size()>0) ? axis : null));
				// When nothing at all is selected, a single column replaces the star: the first
				// with isKey() set, else the first non-pseudo column, else the first column.
				if(noColumns
				&& columns.size() == 0
				&& !this.needsResolution(current))
				{
					// select a single representative column instead of all of them
					ColumnInfo3[] table = connection.getColumnsOfTable(axis.getSchema(), axis.getTable(), axis.getName());
					if(table.length > 0)
					{
						NodeList<Expression> subNodes = new NodeList<Expression>();
						for(ColumnInfo3 col : table)
						{
							// Every key column is added, so a composite key selects several
							// columns.
							if(col.isKey())
								subNodes.add(new ExpressionColumn(axis, col.getName()));
						}
						if(subNodes.size() == 0)
						{
							for(ColumnInfo3 col : table)
							{
								if(!StringUtil.equalsIgnoreCase(col.getAttribute("IsPseudoColumn"), "true"))
								{
									subNodes.add(new ExpressionColumn(axis, col.getName()));
									break;
								}
							}
						}
						if(subNodes.size() == 0)
							subNodes.add(new ExpressionColumn(axis, table[0].getName()));
						nodes.clear();
						nodes.addAll(subNodes);
					}
				}
				if(nodes.size() > 0)
				{
					if(addComma)
						q.append(", ");
					q.append(provider.formatExpressions(nodes));
					addComma = true;
				}
				// Cleared after the first starred axis, so later empty axes emit nothing: for two
				// empty axes X and Y, only X gets a column.
				noColumns = false;
			}
			// Under a star, plain columns are skipped because the star covers them; cross-apply
			// placeholder columns are skipped whenever the axis has no join policy.
			if(!flagA
			|| flagB)
			{
				it2 = columns.iterator();
				while(it2.hasNext())
				{
					BaseColumnNode column = it2.next();
					if((flagA && !column.isComputedByEngine() && !column.isAliased())
					|| (column.getTableOrBlank().isCrossApplyPlaceholder() && (current.getPolicy() == null)))
						continue;
					StringBuilder sb = addComma ? q.append(", ") : q;
					// appendSql returns the builder that becomes q.
					q = column.appendSql(sb);
					addComma = true;
				}
			}
			// An axis carrying a pivot clause adds one pseudo function call after its columns.
			if(axis.getLimit() != null)
			{
				PivotClause clause = axis.getLimit();
				DatabaseProvider provider = DatabaseProvider.createDefault();
				NodeList<Expression> nodes = new NodeList<Expression>();
				nodes.add(clause.getValueColumn());
				nodes.add(clause.getPivotColumn());
				Iterator<Expression> exprIt = clause.getItems().iterator();
				while (exprIt.hasNext())
				{
					Expression item = exprIt.next();
					if(item instanceof ColumnNode)
						nodes.add(this.rebindColumn((ColumnNode)item, axis));
				}
				// The pivot clause is emitted as a pseudo function call carrying the value and pivot
				// columns and the
				// rebound column references.
				String name = (clause.getType() == PivotType.PIVOT) ? "_@@@Pivot@@@_" : "_@@@UNPIVOT@@@_";
				String alias = axis.getAlias();
				FunctionCall function = (StringUtil.isEmpty(alias)) ? new FunctionCall(name, nodes) : new FunctionCall(name, alias, nodes);
				nodes = new NodeList<Expression>();
				nodes.add(function);
				// A comma is added only when column text was emitted before this.
				if(addComma)
					q.append(", ");
				q.append(provider.formatExpressions(nodes));
				addComma = true;
			}
		}
		q.append(" FROM ");
		// FROM text comes from the parent's table list, else the rendered context, else the quoted
		// axis itself.
		if(current.hasParent())
		{
			DatabaseProvider provider = DatabaseProvider.createDefault();
			q.append(provider.formatTables(current.getParent()));
		}
		else
		if(current.hasContext())
		{
			DatabaseProvider provider = DatabaseProvider.createDefault();
			q.append(provider.render(current.getContext()));
		}
		else
		{
			q = this.appendAxis(q, current);
		}
		// Each where clause yields its own statement sharing the same SELECT and FROM text, so two
		// clauses give two parsers.
		String[] expressions = this.resolveNames(axes, this.aliases.get(current));
		NameParser[] result = new NameParser[expressions.length];
		int index = 0;
		for(String s : expressions)
		{
			StringBuilder builder = new StringBuilder(q.toString());
			builder.append(" ").append(s);
			NameParser parser = NameParser.fromSql(builder.toString());
			// Normalization runs only when a connection is given.
			if(connection != null)
				NameParser.normalize(parser, connection, connection.getProviderCapabilities());
			result[index++] = parser;
		}
		return result;
	}

	private String[] resolveNames(List<PropertyPath> axes, String alias) throws Exception { return this.resolver.buildWhereClauses(this.getRootNodes(), axes, this.context, alias); }

	/**
	 * Returns flatNodes filtered to one table alias, or to all tables when tableName is null, with
	 * duplicates dropped. It fails on engine-computed columns that are used anywhere a value is
	 * needed.
	 */
	@Override
	public List<BaseColumnNode> getVisibleNodes(String tableName) throws Exception
	{
		this.getRootNodes();
		List<BaseColumnNode> results = new ArrayList<BaseColumnNode>();
		Object dummy = new Object();
		HashMap<String, Object> obtained = new HashMap<String, Object>();
		for(BaseColumnNode column : this.flatNodes)
		{
			Checks.check(column.getTableOrBlank() != null);
			// Cross-apply placeholder columns bypass the table filter.
			if(!column.getTableOrBlank().isCrossApplyPlaceholder())
			{
				if((tableName != null)
				|| (column instanceof TableBoundColumn))
				{
					if(!StringUtil.equalsIgnoreCase(column.getTableOrBlank().getAlias(), tableName))
						continue;
				}
			}
			// An engine-computed column used only in GROUP BY, and not as a distinct root, is
			// dropped silently.
			if(column.isComputedByEngine())
			{
				if(column.isInGroupBy()
				&& !column.isDistinctRoot())
					continue;
				if(column.isInHaving()
				|| column.isSelectItem()
				|| column.isInOrderBy()
				|| column.isInWhere()
				|| column.isDistinctRoot())
					throw new Exception("Query cannot be executed since there are no results for server function or pseudo-column value: "+column.getNameText());
			}
			// key used to drop duplicate columns
			String col = column.getName();
			// Name "id" and alias "t" with tableName null give "ID->T", and with alias name "x"
			// give "ID->T->X"; with tableName set, the table alias is not added.
			if(col != null)
			{
				String tbc = column.getTableOrBlank().getAlias();
				if((tableName == null)
				&& (tbc!=null))
					col = col+"->"+tbc;
				col = col.toUpperCase();
			}
			if(column.isAliased())
			{
				String cname = column.j();
				if(cname != null)
				{
					cname = cname.toUpperCase();
					if(col != null)
						col = col+"->"+cname;
					else
						col = cname;
				}
			}
			// The first column with a key wins. A column with no name and no alias name has key
			// null, which HashMap accepts, so only the first such column is kept.
			if(!obtained.containsKey(col))
			{
				obtained.put(col, dummy);
				results.add(column);
			}
		}
		return results;
	}

	/**
	 * Applies only to axes with a pivot clause. The first generated statement's columns, minus the
	 * pivot and value columns matched by j(), become the outputs of a PivotRowset.
	 */
	@Override
	public InsertNode getQueryRowset(boolean useDistinct, PropertyPath current, ConnectionContext2 connection) throws Exception
	{
		if(current.getLimit() == null)
			return null;
		NameParser[] parts = this.buildSelectSql(useDistinct, current, connection);
		InsertNode node = (parts != null && parts.length>0) ? parts[0].getQuery() : null;
		if(!(node instanceof SelectStatement2))
			return null;
		NodeList<Expression> outputs = new NodeList<Expression>();
		PivotClause clause = current.getLimit();
		Iterator<ColumnNode> it = node.getColumns().iterator();
		while(it.hasNext())
		{
			ColumnNode column = it.next();
			// The pivot's value and pivot columns are excluded from the outputs.
			if(!StringUtil.equalsIgnoreCase(column.j(), clause.getPivotColumn().j())
			&& !StringUtil.equalsIgnoreCase(column.j(), clause.getValueColumn().j()))
				outputs.add(column);
		}
		// A new axis built from current's parts with null as its last argument becomes the
		// statement's parent.
		PropertyPath newAxis = new PropertyPath(current.getSchema(), current.getTable(), current.getName(), current.getAlias(), current.getHandler(), current.getParent(), current.getQuery(), current.getContext(), current.getPolicy(), null);
		node.setParent(newAxis);
		node.setSelectExpressions(outputs);
		return new PivotRowset((SelectStatement2)node, false, true);
	}

	/**
	 * Gathers the leaves of every root, then of the head and tail roots, into flatNodes. When
	 * distinct is set, keys from the first rootCount roots are recorded, and column references in
	 * later roots whose key is unseen and that the catalog classes as COLUMN get setDistinctExtra(true).
	 */
	private void applyDuplicateFlags(boolean distinct) throws Exception
	{
		ArrayList<BaseColumnNode> columnList = new ArrayList<BaseColumnNode>();
		HashSet<String> set = distinct ? new HashSet<String>() : null;
		int trackId = 0;
		Iterator<Node> nodeIt = this.rootNodes.iterator();
		while(nodeIt.hasNext())
		{
			Node root = nodeIt.next();
			List<BaseColumnNode> subColumns = this.collectLeaves(root);
			columnList.addAll(subColumns);
			if(distinct)
			{
				Iterator<BaseColumnNode> it = subColumns.iterator();
				while(it.hasNext())
				{
					BaseColumnNode column = it.next();
					Expression expr = column.getSelectItem();
					if(expr instanceof ColumnNode)
					{
						// Table "Orders" and column "Id" give the key "ordersid".
						String key = column.getTableOrBlank().getName()+column.getName();
						key = key.toLowerCase();
						// trackId follows list order, so keys come from the first rootCount roots.
						// These are not always the counted roots, since sorting is by position
						// only.
						if(trackId<this.rootCount)
							set.add(key);
						else
						if((this.context.getCatalog().getExpressionKind(expr) == ExpressionKind.COLUMN)
						&& !set.contains(key))
							column.setDistinctExtra(true);
					}
				}
			}
			trackId++;
		}
		// Only the head and tail roots are walked; collectLeaves already reaches their
		// descendants.
		ArrayList<BaseColumnNode> extraColumns = new ArrayList<BaseColumnNode>();
		Iterator<Node> extraIt = this.headNodes.iterator();
		if(extraIt.hasNext())
		{
			Node head = extraIt.next();
			extraColumns.addAll(this.collectLeaves(head));
		}
		extraIt = this.tailNodes.iterator();
		if(extraIt.hasNext())
		{
			Node tail = extraIt.next();
			extraColumns.addAll(this.collectLeaves(tail));
		}
		Iterator<BaseColumnNode> it = extraColumns.iterator();
		while(it.hasNext())
		{
			BaseColumnNode column = it.next();
			columnList.add(column);
		}
		it = columnList.iterator();
		while(it.hasNext())
		{
			BaseColumnNode column = it.next();
			// Each column needing metadata binds it with this planner as context, except
			// DetachedColumn.
			if(column.needsMetadata()
			&& !(column instanceof DetachedColumn))
				column.bindMetadata(this);
		}
		this.flatNodes = columnList;
	}

	/**
	 * Post-order walk: a node's leaves come before the node itself when it is a column.
	 */
	private List<BaseColumnNode> collectLeaves(Node root)
	{
		ArrayList<BaseColumnNode> list = new ArrayList<BaseColumnNode>();
		List<LeafNode> children = root.getChildren();
		if(children != null)
		{
			Iterator<LeafNode> it = children.iterator();
			while(it.hasNext())
			{
				LeafNode child = it.next();
				list.addAll(this.collectLeaves(child));
			}
		}
		if(root instanceof BaseColumnNode)
			list.add((BaseColumnNode)root);
		return list;
	}

	/**
	 * An AtomicNode or a childless node is kept whole; any other node is replaced by its flattened
	 * descendants, so a path A→B→{C, D} yields [C, D].
	 */
	private List<Node> flattenNodes(List<LeafNode> nodes)
	{
		ArrayList<Node> result = new ArrayList<Node>();
		Iterator<LeafNode> it = nodes.iterator();
		while(it.hasNext())
		{
			LeafNode node = it.next();
			if(node instanceof AtomicNode)
			{
				result.add(node);
				continue;
			}
			List<LeafNode> children = node.getChildren();
			if((children == null)
			|| (children.size() == 0))
			{
				result.add(node);
				continue;
			}
			result.addAll(this.flattenNodes(children));
		}
		return result;
	}

	/**
	 * Walks parent links to the top ancestor and tests its type.
	 */
	private boolean hasTableSourceRoot(Node node)
	{
		Node root = node;
		while(root.getParentNode() != null)
		{
			root = root.getParentNode();
		}
		return (root instanceof TableSourceRoot);
	}

	/**
	 * The head and tail lists contain their roots and flattened descendants, so each of those
	 * nodes gets complete() as well; rootNodes is null before getRootNodes runs.
	 */
	@Override
	public void finishNodes() throws Exception
	{
		if(this.rootNodes != null)
		{
			Iterator<Node> it = this.rootNodes.iterator();
			while(it.hasNext())
			{
				Node node = it.next();
				node.complete();
			}
		}
		if(this.headNodes != null)
		{
			Iterator<Node> it = this.headNodes.iterator();
			while(it.hasNext())
			{
				Node node = it.next();
				node.complete();
			}
		}
		if(this.tailNodes != null)
		{
			Iterator<Node> it = this.tailNodes.iterator();
			while(it.hasNext())
			{
				Node node = it.next();
				node.complete();
			}
		}
	}

	@Override
	public void setContext(SessionContext2 ctx) { this.context = ctx; }

	/**
	 * Builds the root nodes first, so planning errors surface on this call.
	 */
	@Override
	public SessionContext2 getContext() throws Exception
	{
		this.getRootNodes();
		return this.context;
	}

	@Override
	public void setFilters(NodeList<ColumnNode> items) { this.filters = items; }

	@Override
	public void putResultSource(InsertNode node, HandlerDispatcher dispatcher) { this.resultSources.put(node, dispatcher); }

	@Override
	public HandlerDispatcher getResultSource(InsertNode node) { return this.resultSources.get(node); }

	/**
	 * Joins the schema, table and name that are present with dots: schema "s", no table and name
	 * "n" give quoted s, ".", quoted n. Then it adds AS alias and the formatted join.
	 */
	private StringBuilder appendAxis(StringBuilder expression, PropertyPath item) throws Exception
	{
		boolean prefix = false;
		if(item.getSchema() != null)
		{
			expression = SqlIdentifiers.appendQuoted(expression, item.getSchema());
			prefix = true;
		}
		if(item.getTable() != null)
		{
			if(prefix)
				expression.append(".");
			expression = SqlIdentifiers.appendQuoted(expression, item.getTable());
			prefix = true;
		}
		if(item.getName() != null)
		{
			if(prefix)
				expression.append(".");
			expression = SqlIdentifiers.appendQuoted(expression, item.getName());
		}
		String alias = item.getAlias();
		if(!StringUtil.isEmpty(alias))
		{
			expression.append(" AS ");
			expression = SqlIdentifiers.appendQuoted(expression, alias);
		}
		JoinLink policy = item.getPolicy();
		if(policy != null)
		{
			DatabaseProvider provider = DatabaseProvider.createDefault();
			expression.append(provider.formatJoin(policy));
		}
		return expression;
	}

	private void applyRowHook(List<Node> rootNodes) throws Exception
	{
		HandlerDispatcher handler = this.context.getStatement();
		if(handler != null)
			handler.applyToNodes(rootNodes);
	}

	@Override
	public void resolveAxes(boolean aliasIndexed, boolean rawMode, List<PropertyPath> axes, Hashtable<String, List<ColumnInfo3>> indices, ColumnInfo3[] columns, int baseOffset) throws Exception
	{
		this.resolveList(this.getRootNodes(), aliasIndexed, rawMode, axes, indices, columns, baseOffset);
	}

	/**
	 * Star and expression column references are rebuilt against axis; other columns are returned
	 * unchanged.
	 */
	private Expression rebindColumn(ColumnNode column, PropertyPath axis)
	{
		if(column instanceof ExpressionColumn)
		{
			if(column instanceof StarColumnRef)
				column = new StarColumnRef(axis);
			else
				column = new ExpressionColumn(axis, column.j(), column.k(), column.getAliasOrName(), column.getConstant());
		}
		return column;
	}

	/**
	 * Case-insensitive match of name against each filter's k(); a null filter list matches
	 * nothing.
	 */
	private boolean matchesFilter(String name)
	{
		if(this.filters != null)
		{
			Iterator<ColumnNode> it = this.filters.iterator();
			while(it.hasNext())
			{
				ColumnNode filter = it.next();
				if(StringUtil.equalsIgnoreCase(name, filter.k()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns source unchanged when aliasIndexed is false or value starts with the fixed prefix.
	 * Otherwise it builds a ColumnInfo from source's fields plus value. When InternalTableName is
	 * non-empty, all attributes are copied as name/value pairs, followed by an InternalTableName
	 * pair with an empty value.
	 */
	private ColumnInfo3 withInternalTableName(boolean aliasIndexed, ColumnInfo3 source, String value)
	{
		if(!aliasIndexed)
			return source;
		if((value != null)
		&& value.startsWith("mq1234567890"))
			return source;
		// copy the properties with an emptied InternalTableName
		String s = source.getAttribute("InternalTableName");
		List<String> info = null;
		if((s != null) && (s.length()>0))
		{
			info = new ArrayList<String>();
			Iterator<String> it = source.getAttributeNames().iterator();
			while(it.hasNext())
			{
				String k = it.next();
				info.add(k);
				info.add(source.getAttribute(k));
			}
			info.add("InternalTableName");
			info.add("");
		}
		ColumnInfo copy = new ColumnInfo(source.getOrdinal(), source.getCatalogName(), source.getSchemaName(), source.getTableName(), value, source.getName(), source.getLabel(), source.getDataType(), source.getSubType(), source.getLength(), source.getPrecision(), source.getScale(), source.isComputed(), source.isSearchable(), source.isHidden(), source.isNullable(), source.isReadOnly(), source.isKey(), source.isAutoIncrement(), source.getDescription(), source.getExtraInfo(), info);
		return copy;
	}

	/**
	 * Without a parent, the single axis gets the columns visible under its alias. With a parent,
	 * each table ref takes and removes the columns whose k() equals its alias, so a column lands
	 * under at most one ref and unmatched columns are left out.
	 */
	private Hashtable<PropertyPath, List<BaseColumnNode>> groupColumnsByAxis(PropertyPath current, List<PropertyPath> axes) throws Exception
	{
		Hashtable<PropertyPath, List<BaseColumnNode>> map = new Hashtable<PropertyPath, List<BaseColumnNode>>();
		if(!current.hasParent())
		{
			map.put(current, this.getVisibleNodes(current.getAlias()));
			axes.add(current);
			return map;
		}
		List<BaseColumnNode> columns = this.getVisibleNodes(null);
		List<PropertyPath> refs = ColumnResolver2.listTableRefs(current);
		Iterator<PropertyPath> it = refs.iterator();
		while(it.hasNext())
		{
			PropertyPath ref = it.next();
			String name = ref.getAlias();
			List<BaseColumnNode> subColumns = new ArrayList<BaseColumnNode>();
			map.put(ref, subColumns);
			axes.add(ref);
			int i = 0;
			while(i<columns.size())
			{
				BaseColumnNode column = columns.get(i);
				if(name.equalsIgnoreCase(column.k()))
				{
					columns.remove(i);
					subColumns.add(column);
					continue;
				}
				i++;
			}
		}
		return map;
	}

	/**
	 * Orders nodes by ascending getPosition, using subtraction.
	 */
	public class PositionComparator implements Comparator<Node>
	{
		@Override
		public int compare(Node first, Node second) { return first.getPosition()-second.getPosition(); }
	}
}
