package ValvoTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A SELECT that the engine plans (QueryPassthrough=false). CrossApplyRewriter and
 * OverPartitionRewriter turn CROSS APPLY links and aggregates OVER (PARTITION BY ...) into joins;
 * the engine runs the applied table-valued functions on the rows of the other tables.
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
	private final List<AppliedFunction> applied = new ArrayList<AppliedFunction>();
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
		// CROSS APPLY links and aggregates OVER (PARTITION BY ...) are rewritten into joins first
		InsertNode applied = new CrossApplyRewriter(statement, null).rewriteQuery(statement);
		List<AppliedFunction> appliedFunctions = new ArrayList<AppliedFunction>();
		if (applied instanceof SelectQuery)
			query = takeOutAppliedFunctions((SelectQuery) applied, appliedFunctions);
		if (hasPivot(query.getParent()))
		{
			query = (SelectQuery) query.clone();
			query.setParent(withPivotsRun(config, query.getParent()));
		}
		Plan partitioned = new OverPartitionRewriter(new PreparedHandle(new Command(new NameParser(query), 1), null, null), config::getColumns).rewrite();
		if (partitioned instanceof SelectQuery)
			query = (SelectQuery) partitioned;

		new AmbiguousTableResolver(null, null).rewriteWithTables(query, new MetadataProvider(config));

		PlanScope scope = new PlanScope(statement, params, new PlanContext(config.getDataContext()));
		QueryPlanner plan = new QueryPlanner();
		try
		{
		plan.setContext(scope);
		ColumnResolver2 resolver = new ColumnResolver2(config, null, query, null, scope);
		resolver.build(plan);
		scope.setPlan(new ExecutionPlan(query, plan, null));

		// the columns of every table of the query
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
			for (ColumnInfo3 c : tableColumns(config, t))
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
		}
		finally
		{
			plan.close();
		}

		SelectCommand command = new SelectCommand((SelectQuery) query.clone());
		command.addAppliedInputs(appliedFunctions);
		command.takeOutLocalFunctions(config.getFunctionRegistry(query), names);
		return command;
	}

	/**
	 * Takes the joins that CrossApplyRewriter made of the CROSS APPLY links out of the FROM, so
	 * that the server reads the other tables. The applied columns of the select list become
	 * placeholders that the engine fills in on each row (AppliedRows).
	 */
	private static SelectQuery takeOutAppliedFunctions(SelectQuery query, List<AppliedFunction> functions) throws Exception
	{
		query.setParent(withoutApplied(query.getParent(), functions));
		if (functions.isEmpty())
			return query;
		NodeList<ColumnNode> sent = new NodeList<ColumnNode>();
		for (ColumnNode item : query.getColumns())
		{
			String qualifier = item.getTable() == null ? null : item.getTable().getAlias() != null ? item.getTable().getAlias() : item.getTable().getName();
			if (item.isWildcard())
			{
				// a * takes the columns of every function after its tables', an alias.* those of its function
				AppliedFunction of = null;
				for (AppliedFunction f : functions)
					if (qualifier != null && qualifier.equalsIgnoreCase(f.alias))
						of = f;
				if (of == null)
					sent.add(item);
				if (qualifier == null || of != null)
					for (AppliedFunction f : functions)
						if (of == null || f == of)
							for (int k = 0; k < f.outputs.length; k++)
								sent.add(f.placeholder(k, f.outputs[k]));
				continue;
			}
			ColumnNode placeholder = null;
			if (item instanceof ExpressionColumn && ((ExpressionColumn) item).getExpression() == null && item.getConstant() == null)
				for (AppliedFunction f : functions)
					if (qualifier == null ? placeholder == null : qualifier.equalsIgnoreCase(f.alias))
						for (int k = 0; k < f.outputs.length; k++)
							if (f.outputs[k].equalsIgnoreCase(item.getColumnName()))
								placeholder = f.placeholder(k, item.isAliased() ? item.getAlias() : item.getColumnName());
			if (placeholder == null && qualifier != null)
				for (AppliedFunction f : functions)
					if (qualifier.equalsIgnoreCase(f.alias))
						throw new SqlException("Engine", "Column '" + item.getColumnName() + "' is not a column of the table-valued function '" + f.alias + "'.");
			sent.add(placeholder != null ? placeholder : item);
		}
		query.setColumns(sent);
		return query;
	}

	/** Adds the inputs of the applied functions that the server evaluates to the select list. */
	private void addAppliedInputs(List<AppliedFunction> functions)
	{
		this.applied.addAll(functions);
		for (AppliedFunction f : functions)
			for (int k = 0; k < f.inputs.size(); k++)
				if (f.inputs.get(k) instanceof ArgumentColumn)
					this.query.getColumns().add(new ExpressionColumn((PropertyPath) null, ENGINE_PREFIX, ((ArgumentColumn) f.inputs.get(k)).alias,
							f.call.getArguments().get(k)));
	}

	/** The table with the CROSS APPLY joins of its join chain taken out into functions, in their order. */
	private static PropertyPath withoutApplied(PropertyPath table, List<AppliedFunction> functions) throws Exception
	{
		JoinClause join = table == null ? null : table.getJoin();
		if (join == null)
			return table;
		PropertyPath next = join.getTable();
		if (CrossApplyRewriter.isCrossApplyAlias(next))
		{
			functions.add(new AppliedFunction(next, functions.size()));
			// the table takes over the join that follows the applied function
			return withoutApplied(new PropertyPath(table.getSchema(), table.getTable(), table.getName(), table.getAlias(), next.getJoin(),
					table.getParent(), table.getQuery(), table.getContext(), null, table.getLimit()), functions);
		}
		PropertyPath rest = withoutApplied(next, functions);
		if (rest == next)
			return table;
		return new PropertyPath(table.getSchema(), table.getTable(), table.getName(), table.getAlias(),
				new JoinClause(join.getJoinType(), rest, join.getCondition(), join.getUsingColumns(), join.getHints()),
				table.getParent(), table.getQuery(), table.getContext(), table.getPolicy(), table.getLimit());
	}

	private static boolean hasPivot(PropertyPath table)
	{
		for (PropertyPath t = table; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
			if (t.getLimit() != null)
				return true;
		return false;
	}

	/**
	 * The table with each PIVOT and UNPIVOT of its join chain made a derived table that the
	 * server runs. PIVOT groups the source by its other columns and gives a column an item, the
	 * aggregate of the value where the pivot column equals the item; UNPIVOT gives a row a listed
	 * column and source row, under the pivot column's name and the value's, without NULL values.
	 */
	private static PropertyPath withPivotsRun(Config config, PropertyPath table) throws Exception
	{
		JoinClause join = table.getJoin();
		if (join != null)
		{
			PropertyPath next = withPivotsRun(config, join.getTable());
			if (next != join.getTable())
				join = new JoinClause(join.getJoinType(), next, join.getCondition(), join.getUsingColumns(), join.getHints());
		}
		PivotClause clause = table.getLimit();
		if (clause == null)
			return join == table.getJoin() ? table : new PropertyPath(table.getSchema(), table.getTable(), table.getName(), table.getAlias(), join,
					table.getParent(), table.getQuery(), table.getContext(), table.getPolicy(), null);
		PropertyPath source = new TableRef(table.getSchema(), table.getTable(), table.getName(), table.getAlias(), null,
				table.getParent(), table.getQuery(), table.getContext(), table.getPolicy(), null);
		String value = clause.getValueColumn().getName();
		String column = clause.getPivotColumn().getName();
		List<String> listed = new ArrayList<String>();
		for (Expression item : clause.getItems())
			listed.add(item.getConstant() != null ? item.getConstant().render("") : ((ColumnNode) item).getColumnName());
		List<String> others = new ArrayList<String>();
		for (String name : sourceColumns(config, source))
			if (!name.equalsIgnoreCase(value) && !name.equalsIgnoreCase(column)
					&& (clause.getType() == PivotType.PIVOT || listed.stream().noneMatch(name::equalsIgnoreCase)))
				others.add(ConnectionOptions.quote(name));
		String from = " FROM " + SqlFormatter.format(source);
		StringBuilder sql = new StringBuilder();
		InsertNode derived = null;
		if (clause.getType() == PivotType.PIVOT)
		{
			String aggregate = ((FunctionCall) clause.getValueColumn().getExpression()).getName();
			sql.append("SELECT ").append(String.join(", ", others));
			for (int i = 0; i < listed.size(); i++)
			{
				Expression item = clause.getItems().get(i);
				sql.append(i > 0 || !others.isEmpty() ? ", " : "").append(aggregate).append("(CASE WHEN ").append(ConnectionOptions.quote(column)).append(" = ")
						.append(item.getConstant() != null ? SqlFormatter.format(item) : text(listed.get(i)))
						.append(" THEN ").append(ConnectionOptions.quote(value)).append(" END) AS ").append(ConnectionOptions.quote(listed.get(i)));
			}
			sql.append(from);
			if (!others.isEmpty())
				sql.append(" GROUP BY ").append(String.join(", ", others));
			derived = new SqlParser(sql.toString()).parseQuery();
		}
		else
		{
			// a SELECT a listed column, joined by UNION ALL
			for (String name : listed)
			{
				sql.setLength(0);
				sql.append("SELECT ");
				for (String other : others)
					sql.append(other).append(", ");
				sql.append(text(name)).append(" AS ").append(ConnectionOptions.quote(column)).append(", ").append(ConnectionOptions.quote(name)).append(" AS ").append(ConnectionOptions.quote(value))
						.append(from).append(" WHERE ").append(ConnectionOptions.quote(name)).append(" IS NOT NULL");
				InsertNode branch = new SqlParser(sql.toString()).parseQuery();
				derived = derived == null ? branch : new JoinNode2(derived, "UNION ALL", branch);
			}
		}
		return new TableRef(null, null, "NESTED_QUERY", table.getAlias(), join, null, derived, null, null, null);
	}

	/** The column names of a PIVOT's or UNPIVOT's source: its table's, or the select list of its query. */
	private static List<String> sourceColumns(Config config, PropertyPath source) throws Exception
	{
		List<String> names = new ArrayList<String>();
		if (source.hasQuery())
		{
			for (ColumnNode c : source.getQuery().getColumns())
			{
				if (c.isWildcard())
					throw new SqlException("Engine", "The query of a PIVOT or UNPIVOT lists its columns, not *.");
				names.add(c.isAliased() ? c.getAlias() : c.getColumnName());
			}
			return names;
		}
		for (ColumnInfo3 c : tableColumns(config, source))
			names.add(c.getColumnName());
		return names;
	}

	/** The columns of a table; a table that has none is unknown. */
	private static ColumnInfo3[] tableColumns(Config config, PropertyPath table) throws Exception
	{
		ColumnInfo3[] columns = null;
		try
		{
			columns = config.getColumns(table.getSchema(), table.getTable(), table.getName());
		}
		catch (Exception ex)
		{
			ColumnResolver2.throwUnknownTable(table.getName(), ex);
		}
		if (columns == null || columns.length == 0)
			ColumnResolver2.throwUnknownTable(table.getName(), null);
		return columns;
	}

	private static String text(String value)
	{
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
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
		if (!this.applied.isEmpty())
			rows = new AppliedRows(rows, this.applied);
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

	/**
	 * A table-valued function of a CROSS APPLY: the function, its alias, the columns it gives and,
	 * per argument, its constant value or the ArgumentColumn the server sends it in.
	 */
	private static final class AppliedFunction
	{
		final FunctionCall call;
		final String alias;
		final String[] outputs;
		final List<Object> inputs = new ArrayList<Object>();
		/** Per placeholder column of the select list: its label and the output it shows. */
		final List<String> labels = new ArrayList<String>();
		final List<Integer> shown = new ArrayList<Integer>();
		private final int number;

		/**
		 * Reads the subselect that CrossApplyRewriter made of a link: its one item is the
		 * TableFunction call around the function, or the CrossApplyFunction call with OUTPARNUM n,
		 * the n output names, INPARNUM m, the m arguments and CA, the link as SQL, which names the
		 * function.
		 */
		AppliedFunction(PropertyPath table, int number) throws Exception
		{
			FunctionCall pseudo = (FunctionCall) table.getQuery().getColumns().get(0);
			NodeList<Expression> args = pseudo.getArguments();
			this.number = number;
			this.alias = table.getAlias() != null ? table.getAlias() : table.getName();
			if (StringUtil.sameText(pseudo.getName(), TableFunction.NAME))
			{
				this.call = (FunctionCall) args.get(0);
				this.outputs = tableFunctionColumns(this.call.getName());
			}
			else
			{
				int n = args.get(0).getConstant().getInt(0);
				this.outputs = new String[n];
				for (int k = 0; k < n; k++)
				{
					String name = args.get(k + 1).getConstant().render("");
					this.outputs[k] = name.substring(name.lastIndexOf('.') + 1);
				}
				int m = args.get(n + 1).getConstant().getInt(0);
				JoinLink link = new SqlParser(table.getName() + args.get(n + m + 2).getConstant().render("")).parseTableSource().getPolicy();
				this.call = new FunctionCall(link.getFunction().getName(), new NodeList<Expression>(args.subList(n + 2, n + m + 2)));
				if (tableFunctionColumns(this.call.getName()).length != n)
					throw new SqlException("Engine", "The table-valued function '" + this.call.getName() + "' gives "
							+ tableFunctionColumns(this.call.getName()).length + " columns, not " + n + ".");
			}
			for (Expression argument : this.call.getArguments())
				this.inputs.add(argument.getConstant() != null ? argument.getConstant().getValue()
						: new ArgumentColumn(ENGINE_PREFIX + "_ca" + number + "_" + this.inputs.size()));
		}

		/** The NULL placeholder of the select list that shows output k under the label. */
		ColumnNode placeholder(int k, String label)
		{
			String name = ENGINE_PREFIX + "_ca" + this.number + "_out" + this.shown.size();
			this.labels.add(label);
			this.shown.add(k);
			// a NULL constant under the name, which the planner takes as it is
			return new ColumnRef((PropertyPath) null, "NULL", name, new LiteralExpr(ConstantValue.nullValue()), true);
		}

		/** The rows the function gives for the current row of the server. */
		List<Object[]> run(DataSet rows) throws Exception
		{
			Object[] args = new Object[this.inputs.size()];
			for (int i = 0; i < args.length; i++)
			{
				Object source = this.inputs.get(i);
				args[i] = source instanceof ArgumentColumn ? rows.getValue(((ArgumentColumn) source).index) : source;
			}
			List<Object[]> result = new ArrayList<Object[]>();
			// STRING_SPLIT(text, separator): a row a piece of the text, none for a NULL text
			if (args.length != 2)
				throw new SqlException("Engine", "STRING_SPLIT takes a text and a separator.");
			if (args[0] != null && args[1] != null)
				for (String piece : args[0].toString().split(java.util.regex.Pattern.quote(args[1].toString()), -1))
					result.add(new Object[] { piece });
			return result;
		}
	}

	/** The columns of a table-valued function that the engine runs: STRING_SPLIT gives value. */
	private static String[] tableFunctionColumns(String name) throws SqlException
	{
		if (StringUtil.sameText(name, "STRING_SPLIT"))
			return new String[] { "value" };
		throw new SqlException("Engine", "The table-valued function '" + name + "' is not recognized.");
	}

	/**
	 * The server's rows joined with the rows that the applied functions give for each of them, as
	 * an inner join: a row for which a function gives none is dropped. The functions' inputs are
	 * left out, and their placeholders take the functions' values.
	 */
	private static final class AppliedRows implements DataSet
	{
		private final DataSet rows;
		private final List<AppliedFunction> applied;
		private final ColumnInfo3[] columns;
		/** Per column: the server's column it reads, and the function and output it shows, if any. */
		private final int[] kept;
		private final AppliedFunction[] shownBy;
		private final int[] output;
		private List<Object[]>[] current;
		private int[] position;
		private int count;

		@SuppressWarnings("unchecked")
		AppliedRows(DataSet rows, List<AppliedFunction> applied) throws Exception
		{
			this.rows = rows;
			this.applied = applied;
			ColumnInfo3[] server = rows.getColumns();
			List<Integer> kept = new ArrayList<Integer>();
			List<ColumnInfo3> columns = new ArrayList<ColumnInfo3>();
			List<AppliedFunction> shownBy = new ArrayList<AppliedFunction>();
			List<Integer> output = new ArrayList<Integer>();
			for (int i = 0; i < server.length; i++)
			{
				String label = server[i].getLabel();
				boolean input = false;
				AppliedFunction shows = null;
				int k = -1;
				for (AppliedFunction f : applied)
				{
					for (Object source : f.inputs)
						if (source instanceof ArgumentColumn && ((ArgumentColumn) source).alias.equalsIgnoreCase(label))
						{
							((ArgumentColumn) source).index = i;
							input = true;
						}
					for (int p = 0; p < f.shown.size(); p++)
						if ((ENGINE_PREFIX + "_ca" + f.number + "_out" + p).equalsIgnoreCase(label))
						{
							shows = f;
							k = p;
						}
				}
				if (input)
					continue;
				kept.add(i);
				shownBy.add(shows);
				output.add(shows == null ? -1 : shows.shown.get(k));
				columns.add(shows == null ? server[i] : new ColumnDefinition(shows.labels.get(k), java.sql.Types.VARCHAR, 0));
			}
			this.columns = columns.toArray(new ColumnInfo3[0]);
			this.kept = kept.stream().mapToInt(Integer::intValue).toArray();
			this.shownBy = shownBy.toArray(new AppliedFunction[0]);
			this.output = output.stream().mapToInt(Integer::intValue).toArray();
			this.current = new List[applied.size()];
			this.position = new int[applied.size()];
		}

		public boolean next() throws Exception
		{
			// the next combination of the functions' rows for the current server row
			for (int f = this.applied.size() - 1; f >= 0 && this.current[0] != null; f--)
			{
				if (++this.position[f] < this.current[f].size())
				{
					this.count++;
					return true;
				}
				this.position[f] = 0;
			}
			while (this.rows.next())
			{
				boolean empty = false;
				for (int f = 0; f < this.applied.size(); f++)
				{
					this.current[f] = this.applied.get(f).run(this.rows);
					this.position[f] = 0;
					empty |= this.current[f].isEmpty();
				}
				if (!empty)
				{
					this.count++;
					return true;
				}
			}
			this.current[0] = null;
			return false;
		}

		public void close() throws Exception { this.rows.close(); }

		@Override
		public ColumnInfo3[] getColumns() { return this.columns; }

		@Override
		public Object getValue(int column) throws Exception
		{
			AppliedFunction f = this.shownBy[column];
			if (f == null)
				return this.rows.getValue(this.kept[column]);
			int index = this.applied.indexOf(f);
			return this.current[index].get(this.position[index])[this.output[column]];
		}

		@Override
		public Object getValue(int column, int sqlType) throws Exception
		{
			return this.shownBy[column] == null ? this.rows.getValue(this.kept[column], sqlType) : ResultSetImpl.convert(getValue(column), sqlType);
		}

		@Override
		public int getRowCount() { return this.count; }

		@Override
		public boolean nextResult() throws Exception { return this.rows.nextResult(); }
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
