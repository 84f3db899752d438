package ValvoTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A SELECT that the engine plans (QueryPassthrough=false). CrossApplyRewriter and
 * OverPartitionRewriter turn CROSS APPLY links and aggregates OVER (PARTITION BY ...) into joins.
 * AmbiguousTableResolver fills in the
 * tables' missing catalog, ColumnResolver2 resolves the columns and tables and checks GROUP BY into
 * a QueryPlanner, which resolves the unqualified columns of a join against every table of it. The
 * SELECT sent to MySQL is the query with each function that the engine has and MySQL lacks taken
 * out of the select list: its arguments go to the server instead, and the engine evaluates the
 * function through FunctionRegistry on each row that comes back.
 */
class SelectCommand
{
	/** The prefix of the columns the engine adds to the SELECT it sends. */
	private static final String ENGINE_PREFIX = "_engine";

	private final SelectQuery query;
	private final List<LocalFunction> functions = new ArrayList<LocalFunction>();
	private int added;

	private SelectCommand(SelectQuery query)
	{
		this.query = query;
	}

	/** The SELECT to send to the server. */
	public SelectQuery getQuery() { return this.query; }

	/** Plans a SELECT of the connection: resolves it, then takes out what the engine evaluates. */
	static SelectCommand plan(Config config, DataStatement statement, ItemList params, SelectQuery query) throws Exception
	{
		HashSet<String> names = new HashSet<String>();
		if (query.getParent() == null)
		{
			// a SELECT without tables (values, variables) has nothing to resolve
			SelectCommand command = new SelectCommand((SelectQuery) query.clone());
			command.takeOutLocalFunctions(config.getFunctionRegistry(query), names);
			return command;
		}
		// CROSS APPLY of subqueries and of functions, and aggregates OVER (PARTITION BY ...), are
		// rewritten into joins first
		query = ApplySubqueryRewriter.rewrite(query);
		InsertNode applied = new CrossApplyRewriter(statement, null).rewriteQuery(statement);
		if (applied instanceof SelectQuery)
			query = (SelectQuery) applied;
		Plan partitioned = new OverPartitionRewriter(new PreparedHandle(new Command(new NameParser(query), 1), null, null), config::getColumns).rewrite();
		if (partitioned instanceof SelectQuery)
			query = (SelectQuery) partitioned;

		new AmbiguousTableResolver(null, null).a(query, new MetadataProvider(config));

		PlanScope scope = new PlanScope(statement, params, new PlanContext(config.getDataContext()));
		QueryPlanner plan = new QueryPlanner();
		plan.setContext(scope);
		ColumnResolver2 resolver = new ColumnResolver2(config, null, query, null, scope);
		resolver.build(plan);
		scope.setPlan(new ExecutionPlan(query, plan, null));

		// the columns of every table of the query; a table that has none is unknown
		List<PropertyPath> tables = new ArrayList<PropertyPath>();
		for (PropertyPath from : query.getTables())
			for (PropertyPath t = from; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
				tables.add(t);
		List<ColumnInfo3> all = new ArrayList<ColumnInfo3>();
		IdentityHashMap<ColumnInfo3, PropertyPath> owners = new IdentityHashMap<ColumnInfo3, PropertyPath>();
		for (PropertyPath t : tables)
		{
			if (t.hasQuery() || t.hasContext() || t.hasParent())
				continue;
			ColumnInfo3[] columns = null;
			try
			{
				columns = config.getColumns(t.getSchema(), t.getTable(), t.getName());
			}
			catch (Exception ex)
			{
				ColumnResolver2.throwUnknownTable(t.getName(), ex);
			}
			if (columns == null || columns.length == 0)
				ColumnResolver2.throwUnknownTable(t.getName(), null);
			for (ColumnInfo3 c : columns)
			{
				all.add(c);
				owners.put(c, t);
				names.add(c.getColumnName().toLowerCase());
			}
		}
		// the unqualified columns of a join are bound to the scope's root: each must name a column
		// of exactly one of the tables
		if (tables.size() > 1)
		{
			Hashtable<String, List<ColumnInfo3>> byName = new Hashtable<String, List<ColumnInfo3>>();
			for (ColumnInfo3 c : all)
				byName.computeIfAbsent(c.getColumnName().toLowerCase(), k -> new ArrayList<ColumnInfo3>()).add(c);
			List<PropertyPath> axes = new ArrayList<PropertyPath>();
			axes.add(scope.getRoot());
			plan.prepare(false, false, axes, byName, all.toArray(new ColumnInfo3[0]), 0);
			for (Node root : plan.loadNodes())
				qualify(root, scope.getRoot(), owners);
		}
		plan.close();

		SelectCommand command = new SelectCommand((SelectQuery) query.clone());
		command.takeOutLocalFunctions(config.getFunctionRegistry(query), names);
		return command;
	}

	/**
	 * Gives each column of the statement that the planner resolved through the root (an unqualified
	 * column of a join) the table it was found in, so that the server reads it from that table.
	 */
	private static void qualify(Node node, PropertyPath root, IdentityHashMap<ColumnInfo3, PropertyPath> owners)
	{
		if (node.getChildren() != null)
			for (LeafNode child : node.getChildren())
				qualify(child, root, owners);
		if (node instanceof ColumnReferenceNode && ((ColumnReferenceNode) node).getTable() == root)
		{
			ColumnReferenceNode column = (ColumnReferenceNode) node;
			PropertyPath table = owners.get(column.getResultInfo());
			if (table != null && column.getItem() instanceof ColumnNode && ((ColumnNode) column.getItem()).getTable() == null)
				((ColumnNode) column.getItem()).setTable(new PropertyPath(table.getAlias() != null ? table.getAlias() : table.getName()));
		}
	}

	/**
	 * Replaces each select item that is a function the engine evaluates by a NULL placeholder, and
	 * adds the function's arguments to the end of the select list. A constant argument, or a name
	 * that no table of the query has (a date part such as day), is given to the function as it is.
	 */
	private void takeOutLocalFunctions(FunctionRegistry registry, HashSet<String> columnNames) throws Exception
	{
		NodeList<ColumnNode> items = this.query.getColumns();
		NodeList<ColumnNode> sent = new NodeList<ColumnNode>();
		NodeList<ColumnNode> arguments = new NodeList<ColumnNode>();
		for (ColumnNode item : items)
		{
			if (!(item instanceof FunctionCall) || ((FunctionCall) item).getOverClause() != null
					|| ColumnResolver2.isAggregateFunction(item.getName()) || registry.findFunction((FunctionCall) item).isServerSide())
			{
				sent.add(item);
				continue;
			}
			FunctionCall call = (FunctionCall) item;
			String placeholder = ENGINE_PREFIX + this.functions.size();
			LocalFunction function = new LocalFunction(call, placeholder, registry.findFunction(call));
			for (Expression argument : call.getArguments())
			{
				if (argument.getConstant() != null)
				{
					function.sources.add(argument.getConstant().getValue());
				}
				else if (argument instanceof ExpressionColumn && argument.getConstant() == null && ((ExpressionColumn) argument).getTable() == null
						&& ((ExpressionColumn) argument).getExpression() == null && ((ExpressionColumn) argument).getName().matches("[A-Za-z_]\\w*")
						&& !columnNames.contains(((ExpressionColumn) argument).getName().toLowerCase()))
				{
					function.sources.add(((ExpressionColumn) argument).getName());
				}
				else
				{
					String alias = placeholder + "_" + function.sources.size();
					arguments.add(new ExpressionColumn((PropertyPath) null, ENGINE_PREFIX, alias, argument));
					function.sources.add(new ArgumentColumn(alias));
				}
			}
			sent.add(new ExpressionColumn((PropertyPath) null, ENGINE_PREFIX, placeholder, new ColumnRef(ConstantValue.nullValue())));
			this.functions.add(function);
		}
		this.added = arguments.size();
		sent.addAll(arguments);
		this.query.setColumns(sent);
	}

	/** The rows of the server with the engine's functions evaluated; the server's rows when it has none. */
	DataSet evaluate(DataSet rows) throws Exception
	{
		if (this.functions.isEmpty())
			return rows;
		ColumnInfo3[] server = rows.getColumns();
		int count = server.length - this.added;
		ColumnInfo3[] columns = new ColumnInfo3[count];
		LocalFunction[] computed = new LocalFunction[count];
		for (int i = 0; i < count; i++)
		{
			columns[i] = server[i];
			for (LocalFunction f : this.functions)
			{
				if (f.placeholder.equalsIgnoreCase(server[i].getLabel()))
				{
					computed[i] = f;
					columns[i] = new ColumnDefinition(f.label, java.sql.Types.VARCHAR, 0);
				}
			}
		}
		for (LocalFunction f : this.functions)
		{
			for (Object source : f.sources)
			{
				if (source instanceof ArgumentColumn)
				{
					for (int i = count; i < server.length; i++)
						if (((ArgumentColumn) source).alias.equalsIgnoreCase(server[i].getLabel()))
							((ArgumentColumn) source).index = i;
				}
			}
		}
		return new EvaluatedRows(rows, columns, computed);
	}

	/** A function of the select list that the engine evaluates, with where each argument comes from. */
	private static final class LocalFunction
	{
		final FunctionCall call;
		final String placeholder;
		final String label;
		final FunctionInfo function;
		/** Per argument: its constant value, or the ArgumentColumn the server sends it in. */
		final List<Object> sources = new ArrayList<Object>();

		LocalFunction(FunctionCall call, String placeholder, FunctionInfo function)
		{
			this.call = call;
			this.placeholder = placeholder;
			this.function = function;
			this.label = call.getAlias() != null && !call.getAlias().equals(call.getName()) ? call.getAlias() : DatabaseProvider.createDefault().render(call);
		}

		Object evaluate(DataSet rows) throws Exception
		{
			Object[] args = new Object[this.sources.size()];
			for (int i = 0; i < args.length; i++)
			{
				Object source = this.sources.get(i);
				args[i] = source instanceof ArgumentColumn ? rows.getValue(((ArgumentColumn) source).index) : source;
			}
			return this.function.evaluate(new EvalContext(null), args);
		}
	}

	/** An argument that the server evaluates, in the added column of this alias. */
	private static final class ArgumentColumn
	{
		final String alias;
		int index = -1;

		ArgumentColumn(String alias)
		{
			this.alias = alias;
		}
	}

	/** The server's rows with the added columns left out and the engine's values in the placeholders. */
	private static final class EvaluatedRows implements DataSet
	{
		private final DataSet rows;
		private final ColumnInfo3[] columns;
		private final LocalFunction[] computed;
		private final Object[] values;

		EvaluatedRows(DataSet rows, ColumnInfo3[] columns, LocalFunction[] computed)
		{
			this.rows = rows;
			this.columns = columns;
			this.computed = computed;
			this.values = new Object[columns.length];
		}

		public boolean next() throws Exception
		{
			if (!this.rows.next())
				return false;
			for (int i = 0; i < this.columns.length; i++)
				this.values[i] = this.computed[i] == null ? null : this.computed[i].evaluate(this.rows);
			return true;
		}

		public void close() throws Exception { this.rows.close(); }

		@Override
		public ColumnInfo3[] getColumns() { return this.columns; }

		@Override
		public Object getValue(int column) throws Exception
		{
			return this.computed[column] == null ? this.rows.getValue(column) : this.values[column];
		}

		@Override
		public Object getValue(int column, int sqlType) throws Exception
		{
			return this.computed[column] == null ? this.rows.getValue(column, sqlType) : ResultSetImpl.convert(this.values[column], sqlType);
		}

		@Override
		public int getRowCount() { return this.rows.getRowCount(); }

		@Override
		public boolean nextResult() throws Exception { return this.rows.nextResult(); }
	}
}
