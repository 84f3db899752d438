/*
 * Turns parsed statement nodes into the SQL text fragments a template needs: subqueries rendered
 * through the configured dialect, select lists, WHERE, ORDER BY and GROUP BY clauses, limit and
 * offset values, and comma-joined parameter and column lists. Most public methods take a node and
 * test its runtime type, returning an empty string, null or a default for other kinds, so a caller
 * can ask any question of any node. Subqueries go through dialectSql, which reads the dialect from
 * shared MysqlProvider capabilities. The two WHERE builders walk the filter tree recursively, one
 * writing plain values and the other typed, parameter-aware literals.
 */
package ValvoTo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class SqlTextBuilder
{
	public static final String TABLE = "Table";
	public static final String JOIN_TABLE = "JoinTable";
	public static final String TEMP_SELECT_TABLE = "TempSelectTable";
	public static final String QUERY = "Query";
	public static final String INSERT_SELECT = "InsertSelect";
	public static final String UPSERT_SELECT = "UpsertSelect";
	public static final String UPDATE_SELECT = "UpdateSelect";
	public static final String DELETE_SELECT = "DeleteSelect";
	public static final String ALIASED_QUERY = "AliasedQuery";
	public static final String MS_QUERY = "MSQuery";
	public static final String CRITERIA = "Criteria";
	public static final String CRITERIA_Q = "Criteriaq";
	public static final String CRITERIA_TEMP_DB = "CriteriaTempDB";
	public static final String ORDER_BY = "OrderBy";
	public static final String ORDER_BY_Q = "OrderByq";
	public static final String GROUP_BY = "GroupBy";
	public static final String GROUP_BY_Q = "GroupByq";
	public static final String LIMIT = "Limit";
	public static final String OFFSET = "Offset";
	public static final String SELECT_COLUMNS = "SelectColumns";
	public static final String PARAMETER_NAMES = "ParameterNames";
	public static final String PARAMETER_VALUES = "ParameterValues";
	public static final String PARAMETER_DATA_TYPES = "ParameterDataTypes";
	public static final String IS_JOIN = "IsJoin";
	public static final String IS_SCHEMA_ONLY = "IsSchemaOnly";
	public static final String NULL_UPDATES = "NullUpdates";
	public static final String BULK_OPERATION_COLUMNS = "BulkOperationColumns";
	public static final String TEMP_TABLE_COLUMNS = "TempTableColumns";
	
    /**
     * Renders an insert statement's table subquery through the configured dialect. Any other node,
     * or an insert without a table query, yields null, not an empty string.
     */
    public String tableSql(SelectStatement node) throws SqlException
    {
    	String output=null;
    	if(node instanceof InsertStatement && (((InsertStatement)node).getTableQuery()!=null))
    		output=dialectSql(((InsertStatement)node).getTableQuery());
    	return output;
    }
    
    /**
     * Same pattern for a JoinNode's table query.
     */
    public String joinTableSql(SelectStatement node) throws SqlException
    {
    	String output=null;
    	if(node instanceof JoinNode && (((JoinNode)node).getTableQuery()!=null))
    		output=dialectSql(((JoinNode)node).getTableQuery());
    	return output;
    }
    
    /**
     * Same pattern for a SelectNode's source query.
     */
    public String tempTableSql(SelectStatement node) throws SqlException
    {
    	String output=null;
    	if(node instanceof SelectNode && (((SelectNode)node).getSourceQuery()!=null))
    		output=dialectSql(((SelectNode)node).getSourceQuery());
    	return output;
    }
    
    /**
     * Same pattern for a DeleteStatement's source query.
     */
    public String queryTableSql(SelectStatement node) throws SqlException
    {
    	String output=null;
    	if(node instanceof DeleteStatement && (((DeleteStatement)node).getSourceQuery()!=null))
    		output=dialectSql(((DeleteStatement)node).getSourceQuery());
    	return output;
    }

    /**
     * Returns the label of the first matching subquery, testing insert, delete, select-node and
     * join-node in that order. Returns an empty string when none applies.
     */
    public String tableNameOf(SelectStatement node)  throws SqlException
    {
    	String output = "";
    	if (node instanceof InsertStatement && (((InsertStatement) node).getTableQuery()!=null ))
    		output = ((InsertStatement)node).getTableQuery().getLabel();
    	else if(node instanceof DeleteStatement && (((DeleteStatement)node).getSourceQuery()!=null))
    		output = ((DeleteStatement) node).getSourceQuery().getLabel();
    	else if(node instanceof SelectNode && (((SelectNode)node).getSourceQuery()!=null))
    		output = ((SelectNode) node).getSourceQuery().getLabel();
    	else if(node instanceof JoinNode && (((JoinNode)node).getTableQuery()!=null))
    		output = ((JoinNode) node).getTableQuery().getLabel();
    	return output;
    }
    
    /**
     * Renders the whole node through the configured dialect, not just a subquery.
     */
    public String sqlOf(SelectStatement node) throws SqlException
    {
    	return dialectSql(node);
    }

    /**
     * Parses the name and maps it through the shared name translator. Any exception from parsing
     * or translating returns the input unchanged, so in practice this does not throw.
     */
    public String translateName(String name) throws SqlException
	{
		try
		{
			NameParser np = NameParser.parse(name);
			return DriverLoader.nameTranslator.translate(np);
		}
		catch (Exception ex)
		{
			return name;
		}
	}

	/**
	 * Builds the comma-separated select list for a SelectStatement2. Parameter markers are
	 * skipped. A function call the filter accepts is written whole; a rejected one contributes
	 * only the plain columns inside it. Plain names are deduplicated through one names list shared
	 * with those argument columns. Example: columns a, UPPER(a), b with UPPER rejected give "a,b".
	 */
	public String selectColumnList(ColumnFilter2 filter, SelectStatement node) throws SqlException
	{
		StringBuffer d = new StringBuffer();
		if (node instanceof SelectStatement2 && node.getColumns() != null)
		{
			ArrayList<String> names = new ArrayList<String>();
			for (ColumnExpression term : node.getColumns())
			{
				if (term instanceof ParamMarker)
					continue;
				
				if (term instanceof FunctionCall)
				{
					FunctionCall fc = (FunctionCall)term;
					// Accepted calls are written verbatim and never added to names, so they are
					// not deduplicated.
					if (filter.acceptsFunction(node.getParent(), fc))
					{
						appendFunctionCall(fc, d);
					}
					else
					{
						appendFunctionColumns((FunctionCall)term, d, names);
					}
				}
				else
				{
					// Deduplication compares names exactly, so names differing only in case are
					// both listed.
					if (names.contains(term.getName()))
						continue;
					names.add(term.getName());
					
					if (d.length() > 0)
						d.append(",");
			
					d.append(term.getName());
				}
			}
		}
		// Falling back to * keeps the SELECT valid when nothing was listed, for example when every
		// column was a parameter marker or the node was another type.
		if (d.length() == 0)
			d.append("*");
		return d.toString();
	}
	
	/**
	 * Recursively collects the plain column arguments of a function, descending into nested calls
	 * and ignoring arguments that are not column expressions. It shares the caller's names list,
	 * so duplicates are skipped across the whole select list.
	 */
	private void appendFunctionColumns(FunctionCall fc, StringBuffer d, List<String> names)
	{
		for (Expression arg : fc.getArguments())
		{
			if (arg instanceof ColumnExpression)
			{
				ColumnExpression nested = (ColumnExpression)arg;
				if (nested instanceof FunctionCall)
				{
					appendFunctionColumns((FunctionCall)nested, d, names);
				}
				else
				{
					if (names.contains(nested.getName()))
						continue;
					names.add(nested.getName());
					if (d.length() > 0)
						d.append(",");
					d.append(nested.getName());
				}
			}
		}
	}
	
	/**
	 * Writes name(args) using only column-expression arguments and rendering nested calls
	 * recursively; other arguments are omitted. Example: f(g(x), y) is written as f(g(x),y).
	 */
	private void appendFunctionCall(FunctionCall fc, StringBuffer d)
	{
		if (d.length() > 0)
			d.append(",");
		
		boolean isFirstParam = true;
		d.append(fc.getName() + "(");
		
		for (Expression arg : fc.getArguments())
		{
			if (arg instanceof ColumnExpression)
			{
				ColumnExpression nested = (ColumnExpression)arg;
				if (nested instanceof FunctionCall)
				{
					if (!isFirstParam)
						d.append(",");
					else
						isFirstParam = false;
					// A fresh buffer is needed because appendFunctionCall adds a leading comma
					// whenever its buffer is non-empty, which would double the separator here.
					StringBuffer inner = new StringBuffer();
					appendFunctionCall((FunctionCall)nested, inner);
					d.append(inner);
				}
				else
				{
					if (!isFirstParam)
						d.append(",");
					else
						isFirstParam = false;
					
					d.append(nested.getName());
				}
			}
		}
		d.append(")");
	}
	
	/**
	 * Builds WHERE text with values evaluated to literals, optionally bracket-quoting column
	 * names. Every node is wrapped in parentheses, so the outer pair is stripped: ((a = 1) AND (b
	 * = 2)) becomes (a = 1) AND (b = 2). An empty result is returned as is.
	 */
	public String whereClause(SelectStatement node, IndexInfo info, boolean quoteNames) throws SqlException
	{
		StringBuilder d = new StringBuilder();
		if (node instanceof SelectStatement2 && node.getFilter() != null)
			appendCondition(node.getFilter(), d, info, node.getColumns(), quoteNames);
		String result = d.toString();
		if (result.length() > 2)
			result = result.substring(1, result.length() - 1);
		return result;
	}
	
	/**
	 * Typed WHERE text using the default provider's parameter context, keeping the outer
	 * parentheses. Returns empty when there is no filter or the node is not a SelectStatement2.
	 */
	public String unstrippedWhereClause(SelectStatement node, IndexInfo info) throws SqlException
	{
		StringBuilder d = new StringBuilder();
		if (node instanceof SelectStatement2 && node.getFilter() != null)
			appendConditionTyped(node.getFilter(), d, DriverLoader.defaults.getParamContext(), node.getColumns(), info);
		return d.toString();
	}

	/**
	 * Binary nodes emit (left AND|OR right); every other node must be a BinaryPredicate. For a
	 * leaf, an alias on the left is resolved to its select column name. The index info then
	 * supplies that column's SQL type, which controls operand formatting; unknown columns default
	 * to VARCHAR.
	 */
	private void appendConditionTyped(Expression filter, StringBuilder d,
			ParamContext pc, NodeList<? extends ColumnExpression> selectColumns, IndexInfo ii) throws SqlException
	{
		if (filter instanceof BinaryExpression)
		{
			BinaryExpression filter2 = (BinaryExpression)filter;
			d.append("(");
			appendConditionTyped(filter2.getLeft(), d, pc, selectColumns, ii);
			d.append(" ");
		
			// An Unknown operator appends no keyword here.
			switch (filter2.getOperator())
			{
				case And:
					d.append("AND ");
					break;
				case Or:
					d.append("OR ");
					break;
			}
			
			appendConditionTyped(filter2.getRight(), d, pc, selectColumns, ii);
			d.append(")");
		}
		else
		{
			BinaryPredicate bp = (BinaryPredicate)filter;
			// The left operand must be a ColumnExpression, because its name drives the alias and
			// type lookup even when it is later rendered as a function or constant.
			String colName = ((ColumnExpression)bp.getLeftOperand()).getName();
			// A later matching select column overrides an earlier one; function-call columns are
			// never alias targets.
			for (ColumnExpression col : selectColumns)
			{
				if (col instanceof FunctionCall)
					continue;
				
				if (colName != null && colName.equals(col.getAlias()))
					colName = col.getName();
			}
			
			int dataType = Types.VARCHAR;
			if (ii.hasColumn(colName))
				dataType = ii.getSqlType(colName);
		
			d.append("(");
			appendOperand(bp, d, pc, dataType);
			// Without operator text only the left operand is written, as (x).
			if (bp.getOperatorText() != null && bp.getOperatorText().length() > 0)
			{
				d.append(" ").append(bp.getOperatorText().toUpperCase()).append(" ");
				appendRightOperand(bp, d, bp.getRightOperand(), pc, dataType);
			}
			d.append(")");
		}
	}
	
	/**
	 * Untyped counterpart used by whereClause. It uses the same recursion and alias resolution,
	 * but the left side is always the column name, optionally in brackets. The right side is
	 * either a column reference's SQL text or the evaluated value formatted by SqlFormatter.
	 */
	private void appendCondition(Expression filter, StringBuilder d, IndexInfo ii,
			NodeList<? extends ColumnExpression> selectColumns, boolean quoteNames) throws SqlException
	{
		if (filter instanceof BinaryExpression)
		{
			BinaryExpression filter2 = (BinaryExpression)filter;
			d.append("(");
			appendCondition(filter2.getLeft(), d, ii, selectColumns, quoteNames);
			d.append(" ");
		
			switch (filter2.getOperator())
			{
				case And:
					d.append("AND ");
					break;
				case Or:
					d.append("OR ");
					break;
			}
			
			appendCondition(filter2.getRight(), d, ii, selectColumns, quoteNames);
			d.append(")");
		}
		else
		{
			BinaryPredicate bp = (BinaryPredicate)filter;
			String colName = bp.getLeftName(); 
			for (ColumnExpression col : selectColumns)
			{
				if (col instanceof FunctionCall)
					continue;
				
				// This calls equals on the alias itself, so every non-function select column needs
				// a non-null alias here.
				if (col.getAlias().equals(colName))
					colName = col.getName();
			}
			
			d.append("(");
			if (quoteNames)
				d.append("[" + colName + "]");
			else
				d.append(colName);
			d.append(" ").append(bp.getOperatorText().toUpperCase()).append(" ");
			
			Expression value = bp.getRightOperand();
			// A bound column reference on the right is rebuilt from its raw text as a string or
			// number reference. The choice follows the column's SystemDataType property: anything
			// other than string gives NUMBER. Unknown columns count as string.
			if (bp.isRightColumnRef())
			{
				ColumnRef column = (ColumnRef)bp.getRightOperand();
				if (column != null && column.getBoundValue() != null)
				{
					int targetType = DataType.STRING;
					String sysType = "string";
					if (ii.hasColumn(colName))
						sysType = ii.getProperty(colName, "SystemDataType").toLowerCase();

					if (!sysType.equals("string"))
						 targetType = DataType.NUMBER;

					value = new ColumnRef(targetType, column.getRawText());
				}
			}

			// Evaluation errors are wrapped in SqlException with the described cause attached.
			if (LiteralCheck.isColumnRef(value))
			{
				d.append(((ColumnRef)value).toSqlText());
			}
			else
			{
				try 
				{
					d.append(SqlFormatter.toSql(value.evaluate()));
				}
				catch (Exception e) 
				{
					throw new SqlException("", ErrorUtil.describe(e), e);
				}
				
			}
			d.append(")");
		}
	}
	
	/**
	 * Renders the left operand of a typed predicate. A function call is read by a default
	 * DatabaseProvider and its body is appended. A column reference renders itself in the
	 * parameter context. Anything else is evaluated and formatted. Constants against DATE or
	 * TIMESTAMP columns are wrapped in TIMESTAMP(...), and against TIME columns in TIME(...),
	 * unless the right side is a column reference or function.
	 */
	private void appendOperand(BinaryPredicate bp, StringBuilder d, ParamContext pc, int dataType) throws SqlException 
	{
		if (bp.getLeftOperand() instanceof FunctionCall)
		{
			// Building the provider and reading its body are wrapped separately, so each
			// SqlException keeps its own original cause.
			DatabaseProvider body = null;
			try
			{
				body = DatabaseProvider.createDefault();
				body.readXqc(bp.getLeftOperand());
			}
			catch (Exception ex)
			{
				throw new SqlException("", ErrorUtil.describe(ex), ex);
			}
			
			try
			{
				d.append(body.getBody());
			}
			catch (Exception ex)
			{
				throw new SqlException("", ErrorUtil.describe(ex), ex);
			}
		}
		else if (bp.isLeftColumnRef())
		{
			d.append(((ColumnRef)bp.getLeftOperand()).render(pc));
		}
		else
		{
			ConstantValue cstOperand = null;
			try
			{
				cstOperand = bp.getLeftOperand().evaluate();
			}
			catch (Exception ex)
			{
				throw new SqlException("", ErrorUtil.describe(ex), ex);
			}

			if ((dataType == Types.DATE || dataType == Types.TIMESTAMP) && 
				!bp.isRightColumnRef() && !(bp.getRightOperand() instanceof FunctionCall))
			{
				d.append("TIMESTAMP(" + SqlFormatter.format(cstOperand, pc) + ")");
			}
			else if (dataType == Types.TIME && 
				    !bp.isRightColumnRef() && !(bp.getRightOperand() instanceof FunctionCall))
			{
					d.append("TIME(" + SqlFormatter.format(cstOperand, pc) + ")");
			}
			else
			{
				d.append(SqlFormatter.format(cstOperand, pc));
			}
		}
	}
	
	/**
	 * Renders the right operand of a typed predicate. Boolean columns get the value coerced to 1
	 * or 0. Date, timestamp and time columns get the value parsed by DateCalculator, reformatted
	 * as yyyy-MM-dd HH:mm:ss, formatted by SqlFormatter and wrapped in TIMESTAMP(...) or
	 * TIME(...).
	 */
	private void appendRightOperand(BinaryPredicate bp, StringBuilder d,
			Expression term, ParamContext pc, int dataType) throws SqlException
	{
		// The only caller passes bp's right operand as term, so both tests inspect the same
		// expression.
		if (bp.getRightOperand() instanceof FunctionCall)
		{
			try
			{
				DatabaseProvider dialect = DatabaseProvider.createDefault();
				d.append(dialect.readXqc(bp.getRightOperand()));
			}
			catch (Exception ex)
			{
				throw new SqlException("", ErrorUtil.describe(ex), ex);
			}
		}
		else if (LiteralCheck.isColumnRef(term))
		{
			d.append(((ColumnRef)term).render(pc));
		}
		else
		{
			ConstantValue cvalue = null;
			try
			{
				cvalue = term.evaluate();
			}
			catch (Exception ex)
			{
				throw new SqlException("", ErrorUtil.describe(ex), ex);
			}

			if (dataType == Types.BOOLEAN)
			{
				try
				{
					// A value whose boolean reading is true becomes "1", otherwise "0", and it is
					// written raw, not through SqlFormatter.
					cvalue = new ConstantValue(DataType.BOOLEAN, cvalue.getBoolean(false) ? "1" : "0");
				}
				catch (Exception ex)
				{
					throw new SqlException("", ErrorUtil.describe(ex), ex);
				}
				d.append(cvalue.getString(""));
			}
			else if ((dataType == Types.DATE || dataType == Types.TIMESTAMP
					  || dataType == Types.TIME) && !bp.isRightColumnRef() &&
					  !(bp.getRightOperand() instanceof FunctionCall))
			{
				try
				{
				DateCalculator d2 = DateCalculator.parse(cvalue.getString(""));
					cvalue = new ConstantValue(DataType.STRING, d2.formatAs("yyyy-MM-dd HH:mm:ss"));
				}
				catch (Exception ex)
				{
					throw new SqlException("", ErrorUtil.describe(ex), ex);
				}
				if (dataType == Types.DATE || dataType == Types.TIMESTAMP)
						d.append("TIMESTAMP(" + SqlFormatter.format(cvalue, pc) + ")");
				else 
						d.append("TIME(" + SqlFormatter.format(cvalue, pc) + ")");
			}
			else
			{
				d.append(SqlFormatter.format(cvalue, pc));
			}
		}
	}

	/**
	 * Only an InsertNode yields ORDER BY items here. Each item becomes its column plus ASC or
	 * DESC, separated by comma and space, e.g. [name] ASC, [id] DESC when quoting. Any direction
	 * other than Asc writes DESC.
	 */
	public String orderByClause(SelectStatement node, boolean quoteNames) throws SqlException
	{
		StringBuilder d = new StringBuilder();
		if (node instanceof InsertNode)
		{
			InsertNode node2 = (InsertNode)node;
			if (node2.getOrderBy() != null)
			{
				int pos = 0;
				for (OrderItem item : node2.getOrderBy())
				{
					if (pos++ != 0)
						d.append(", ");
					
					if (quoteNames)
						d.append("[" + item.getColumn() + "]");
					else
						d.append(item.getColumn());
						
					d.append(" " + (item.getDirection() == SortDirection.Asc ? "ASC" : "DESC"));
				}
			}
		}
		return d.toString();
	}
	
	/**
	 * Lists GROUP BY column names for a SelectStatement2. Terms that are not columns are skipped
	 * without advancing pos, so no stray separators appear.
	 */
	public String groupByClause(SelectStatement node, boolean quoteNames) throws SqlException
	{
		StringBuilder d = new StringBuilder();
		if (node instanceof SelectStatement2)
		{
			SelectStatement2 node2 = (SelectStatement2)node;
			if (node2.getGroupBy() != null)
			{
				int pos = 0;
				for (Expression term : node2.getGroupBy())
				{
					if (term instanceof ColumnExpression)
					{
						if (pos++ != 0)
							d.append(", ");
					
						if (quoteNames)
							d.append("[" + ((ColumnExpression)term).getName() + "]");
						else
							d.append(((ColumnExpression)term).getName());
					}
				}
			}
		}
		return d.toString();
	}
	
	/**
	 * The limit as decimal text, or empty when absent; the node must be both an InsertNode and a
	 * SelectStatement2.
	 */
	public String limitValue(SelectStatement node) throws SqlException
	{
		String output="";
		if(node instanceof InsertNode && node instanceof SelectStatement2 && (((InsertNode)node).getLimit()!=null))
			output=""+((InsertNode)node).getLimit();
		return output;
	}
	
	/**
	 * Same rules as limitValue, for the offset.
	 */
	public String offsetValue(SelectStatement node) throws SqlException
	{
		String output="";
		if(node instanceof InsertNode && node instanceof SelectStatement2 && (((InsertNode)node).getOffset()!=null))
			output=""+((InsertNode)node).getOffset();
		return output;
	}
	
	/**
	 * Parameter names joined with commas; a null list gives an empty string. Example: p1 and p2
	 * give "p1,p2".
	 */
	public String commaNames(ItemList nodes) throws SqlException
	{
		String output="";
		if(nodes==null)
			return output;
		for (int cnt=0; cnt<nodes.size(); cnt++)
		{
			if(cnt>0)
				output+=",";
			ParamInfo info = nodes.get(cnt);
			output+=info.getParamName();
		}
		return output;
	}

	/**
	 * Collects each parameter's type into an array and joins the array with commas through
	 * DriverUtils.join.
	 */
	public String joinedValues(ItemList nodes) throws SqlException
	{
		String output="";
		if(nodes==null)
			return output;
		String[] values=new String[nodes.size()];
		for (int cnt=0; cnt<values.length; cnt++)
			values[cnt]=nodes.get(cnt).getParamType();
		return DriverUtils.join(",", values, true);
	}
	
	/**
	 * Each parameter value passes through Quoter.quote before being comma-joined.
	 */
	public String quotedList(ItemList nodes) throws SqlException
	{
		String output="";
		if(nodes==null)
			return output;
		for (int cnt=0; cnt<nodes.size(); cnt++)
		{
			if(cnt>0)
				output+=",";
			ParamInfo info = nodes.get(cnt);
			output+=Quoter.quote(info.getParamValue());
		}
		return output;
	}
	
	/**
	 * Returns the node's label for the six listed statement kinds, and an empty string otherwise.
	 */
	public String sqlText(SelectStatement node) throws SqlException
	{
		String sql="";
		if(node instanceof SelectStatement2 || 
		   node instanceof InsertStatement || 
		   node instanceof JoinNode	|| 
		   node instanceof DeleteStatement	|| 
		   node instanceof SelectNode	|| 
		   node instanceof SelectNode2)
			sql=node.getLabel();
		return sql;
	}
	
	/**
	 * Returns the text "true" only when a SelectStatement2 has at least one join clause; otherwise
	 * returns "false".
	 */
	public String hasParameters(SelectStatement node) throws SqlException
	{
		String output="false";
		if(node instanceof SelectStatement2 && (((SelectStatement2)node).getJoins()!=null) && (((SelectStatement2)node).getJoins().size()>0))
			output="true";
		return output;
	}
	/**
	 * Comma-joined join keys of a SelectStatement2's join clauses, or empty when there are none.
	 */
	public String parameterName(SelectStatement node) throws SqlException
	{
		String output="";
		if(node instanceof SelectStatement2 && (((SelectStatement2)node).getJoins()!=null) && (((SelectStatement2)node).getJoins().size()>0))
		{
			for (JoinClause clause : ((SelectStatement2)node).getJoins())
			{
				if(output.length()>0)
					output+=",";
				output+=clause.getJoinKey();
			}
		}
		return output;
	}
	/**
	 * Names the SelectNode columns with no value: those marked value-missing, or those holding a
	 * column reference that is null or unbound. Example: a bound and b missing give "b".
	 */
	public String unboundColumns(SelectStatement node) throws SqlException
	{
		StringBuffer output = new StringBuffer(200);
		if(node instanceof SelectNode)
		{
			for (ColumnExpression term : ((SelectNode)node).getColumns())
			{
				boolean noValue = false;
				if (term.isValueMissing())
					noValue = true;
				else if (term.isColumnRefValue())
				{
					ColumnRef cr = (ColumnRef)term.getExpression();
					if (cr == null || cr.getBoundValue() == null)
						noValue = true;
				}
					
				if (noValue)
				{
					if (output.length() > 0)
						output.append(",");
					output.append(term.getName());
				}
			}
		}
		return output.toString();
	}
	
	/**
	 * Names columns whose value evaluates to the empty string. Columns with no value expression,
	 * or whose value evaluates to null, are skipped. Each name is appended with a trailing comma,
	 * and the last comma is cut off. Evaluation errors propagate, hence throws Exception.
	 */
	public String emptyValueColumns(SelectStatement node) throws Exception
	{
		StringBuilder output = new StringBuilder(256);
		if(node instanceof SelectNode)
		{
			for (ColumnExpression term : ((SelectNode)node).getColumns())
			{
				if (term.getValue() != null)
				{
					ConstantValue value = term.getValue().evaluate();
					if (value != null && "".equals(value.getString("")))
						output.append(term.getName()).append(",");
				}
			}
		}
		return output.length() > 0 ? output.substring(0, output.length() - 1) : "";
	}
	
	/**
	 * Bracket-quoted column names, taken from the node itself for insert, select-node and join
	 * nodes but from the source query for a delete; the subquery null check only gates which
	 * branch applies. Example: a and b give [a],[b].
	 */
	public String bracketedNames(SelectStatement node) throws SqlException
	{
		NodeList<String> names = null;
		if(node instanceof InsertStatement && (((InsertStatement)node).getTableQuery()!=null))
			names=((InsertStatement)node).getColumnNames();
		else if(node instanceof SelectNode && (((SelectNode)node).getSourceQuery()!=null))
			names=((SelectNode)node).getColumnNames();
		else if(node instanceof JoinNode && (((JoinNode)node).getTableQuery()!=null))
			names=((JoinNode)node).getColumnNames();
		else if(node instanceof DeleteStatement && (((DeleteStatement)node).getSourceQuery()!=null))
			names=((DeleteStatement)node).getSourceQuery().getColumnNames();
		if(names!=null)
		{
			StringBuilder output = new StringBuilder();
			for (String name : names)
			{
				if(output.length()>0)
					output.append(",");	
				output.append("[" + name + "]");
			}
			return output.toString();
		}
		return "";
	}
	
	/**
	 * Same output as bracketedNames, but every branch reads the column list from the subquery
	 * instead of the node.
	 */
	public String bracketedColumns(SelectStatement node) throws SqlException
	{
		NodeList<String> names = null;
		if(node instanceof InsertStatement && (((InsertStatement)node).getTableQuery()!=null))
			names=((InsertStatement)node).getTableQuery().getColumnNames();
		else if(node instanceof SelectNode && (((SelectNode)node).getSourceQuery()!=null))
			names=((SelectNode)node).getSourceQuery().getColumnNames();
		else if(node instanceof JoinNode && (((JoinNode)node).getTableQuery()!=null))
			names=((JoinNode)node).getTableQuery().getColumnNames();
		else if(node instanceof DeleteStatement && (((DeleteStatement)node).getSourceQuery()!=null))
			names=((DeleteStatement)node).getSourceQuery().getColumnNames();
		if(names!=null)
		{
			StringBuilder output = new StringBuilder();
			for (String name : names)
			{
				if(output.length()>0)
					output.append(",");	
				output.append("[" + name + "]");
			}
			return output.toString();
		}
		return "";
	}
	
	/**
	 * Picks a provider from the shared Dialect capability: a DialectDef builds one from that
	 * definition, and any other value is cast to a provider name. Every failure, including a
	 * failed String cast, is rethrown as SqlException with the cause attached.
	 */
	private String dialectSql(SelectStatement statement) throws SqlException
	{
		try
		{
			Object dialect = MysqlProvider.capabilities.get(ConfigKey.Dialect);
			
			// No configured dialect falls back to Sqlite
			if(null == dialect)
			{
				return DatabaseProvider.createProvider("Sqlite").readCb(statement);
			}
			else if(dialect instanceof DialectDef)
			{
				return DatabaseProvider.createFromConfig((DialectDef)dialect).readCb(statement);
			}
			else
			{
				return DatabaseProvider.createProvider((String)dialect).readCb(statement);
			}
		}
		catch(Exception ex)
		{
			throw new SqlException("", ErrorUtil.describe(ex), ex);
		}
	}
}
