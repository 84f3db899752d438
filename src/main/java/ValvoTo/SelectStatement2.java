package ValvoTo;

/**
 * The Select Query.
 */
public class SelectStatement2 extends InsertNode {

	/**
	 * The list of columns to return.
	 */
	private NodeList<ColumnNode> columns;

	/**
	 * The where condition.
	 */
	private AbstractRowProcessor whereCondition;

	/**
	 * Having clause.
	 */
	private AbstractRowProcessor having;

	/**
	 * The order by clause.
	 */
	private NodeList<OrderItem> orderBy = new NodeList<OrderItem>();

	/**
	 * The group by clause.
	 */
	private NodeList<Expression> groupBy = new NodeList<Expression>();

	/**
	 * The list of tables.
	 */
	private NodeList<PropertyPath> selectedColumns = new NodeList<PropertyPath>();

	/**
	 * List of joins.
	 */
	private NodeList<JoinClause> joins = new NodeList<JoinClause>();

	/**
	 * Whether only distinct rows are returned.
	 */
	private boolean distinct = false;

	/**
	 * Group by all columns.
	 */
	private boolean wildcard = false;

	/**
	 * Constructor. Dummy select query.
	 * 
	 * @param dialect a DialectDef instance.
	 */
	public SelectStatement2(DialectDef dialect) {
		super(dialect);
	}

	/**
	 * Constructor. Dummy select query.
	 * 
	 * @param dialect a DialectDef instance.
	 * @param schemaOptions options to use schemas.
	 */
	public SelectStatement2(DialectDef dialect, int schemaOptions) {
		super(dialect);

		this.schemaOptions = schemaOptions;
	}

	/**
	 * Constructor.
	 * 
	 * @param cols list of columns to read.
	 * @param rows row filter.
	 * @param having sub row filter. Can be null.
	 * @param orderBy the ordering of the resulting columns.
	 * @param groupby group by expressions. Can be null.
	 * @param groupByAll group by all or not.
	 * @param tables the tables in the select clause.
	 * @param colrefs a list of column prefix references.
	 * @param distinct if only distinct rows are returned.
	 * @param max Max members in the result.
	 * @param offset Rows to skip.
	 * @param sensitive Whether the result set is sensitive.
	 * @param dialect the Select dialect.
	 */
	public SelectStatement2(NodeList<ColumnNode> cols, AbstractRowProcessor rows, AbstractRowProcessor having, NodeList<OrderItem> orderBy, NodeList<Expression> groupby, boolean groupByAll, NodeList<PropertyPath> tables, NodeList<ColumnRef> colrefs, boolean distinct, Expression max, Expression offset, boolean sensitive, DialectDef dialect) {
		super(dialect);

		this.columns = cols;
		this.whereCondition = rows;
		this.having = having;
		this.orderBy = orderBy;
		this.groupBy = groupby;
		this.wildcard = groupByAll;
		this.selectedColumns = tables;
		this.columnRefs = colrefs;

		// The first table becomes the main table, and joins are collected only from it.
		table = tables.get(0);

		this.distinct = distinct;
		this.max = max;
		this.offset = offset;
		this.sensitive = sensitive;

		LiteralCheck.collectJoins(this.joins, table);
	}

	/**
	 * Constructor without tables.
	 * 
	 * @param cols list of columns to read.
	 * @param rows row filter.
	 * @param having sub row filter. Can be null.
	 * @param orderBy the ordering of the resulting columns.
	 * @param groupby group by expressions. Can be null.
	 * @param groupByAll group by all or not.
	 * @param fromTable the parent table.
	 * @param colrefs a list of column prefix references.
	 * @param distinct if only distinct rows are returned.
	 * @param max Max members in the result.
	 * @param offset Rows to skip.
	 * @param sensitive Whether the result set is sensitive.
	 * @param dialect the Select dialect.
	 */
	public SelectStatement2(NodeList<ColumnNode> cols, AbstractRowProcessor rows, AbstractRowProcessor having, NodeList<OrderItem> orderBy, NodeList<Expression> groupby, boolean groupByAll, PropertyPath fromTable, NodeList<ColumnRef> colrefs, boolean distinct, Expression max, Expression offset, boolean sensitive, DialectDef dialect) {
		super(dialect);

		this.columns = cols;
		this.whereCondition = rows;
		this.having = having;
		this.orderBy = orderBy;
		this.groupBy = groupby;
		this.wildcard = groupByAll;
		table = fromTable;
		this.selectedColumns.add(fromTable);
		this.columnRefs = colrefs;

		this.distinct = distinct;
		this.max = max;
		this.offset = offset;
		this.sensitive = sensitive;

		// Joins hang off the main table and are rebuilt from it here.
		LiteralCheck.collectJoins(this.joins, this.table);
	}

	/**
	 * Visit method for the visitor pattern.
	 * 
	 * @param visitor the QueryVisitor instance.
	 */
	@Override
	public void accept(QueryVisitor visitor) throws Exception {
		// The node is visited before its children. ORDER BY and GROUP BY items are not visited.
		visitor.visitNode(this);

		int i = 0;

		for (i = 0; i < this.columns.size(); i++) {
			this.columns.get(i).accept(visitor);
		}

		for (i = 0; i < this.selectedColumns.size(); i++) {
			this.selectedColumns.get(i).accept(visitor);
		}

		if (this.additionalTables != null) {
			for (i = 0; i < this.additionalTables.size(); i++) {
				this.additionalTables.get(i).accept(visitor);
			}
		}

		if (this.whereCondition != null) {
			this.whereCondition.handle(visitor);
		}
		if (this.having != null) {
			this.having.handle(visitor);
		}
	}

	//
	// Select specific.
	//

	@Override
	public NodeList<ColumnNode> getColumns() {
		if (this.columns == null) {
			// A fresh empty list is returned each time when columns is null, so anything added to
			// it is lost.
			return new NodeList<ColumnNode>();
		}

		return this.columns;
	}

	@Override
	public AbstractRowProcessor getHaving() {
		return this.having;
	}

	@Override
	public void setHaving(AbstractRowProcessor filter) {
		this.having = filter;
	}

	@Override
	public boolean isDistinct() {
		return this.distinct;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/**
	 * Return the main table to work with.
	 * 
	 * @return the PropertyPath instance that represents the main table to work with.
	 */
	@Override
	public PropertyPath getParent() {
		// The first selected table is the main table. The table field is used only when the list
		// is empty or null.
		if ((selectedColumns != null) && (selectedColumns.size() > 0)) {
			return selectedColumns.get(0);
		}
		else {
			// Default to the parent node.
			return table;
		}
	}

	@Override
	public NodeList<Expression> getGroupBy() {
		return groupBy;
	}

	@Override
	public boolean isGroupByAll() {
		return wildcard;
	}

	@Override
	public void setOrderBy(NodeList<OrderItem> orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * Return the order by instructions.
	 * 
	 * @return the list of order by items.
	 */
	@Override
	public NodeList<OrderItem> getOrderBy() {
		return orderBy;
	}

	/**
	 * 
	 * Find the PropertyPath instance that matches the given table name or prefix.
	 * 
	 * @param prefix the table name or prefix to find.
	 * @return the PropertyPath instance if found or null instead.
	 */
	@Override
	public PropertyPath findByName(String prefix) {
		PropertyPath ret = super.findByName(prefix);

		// Empty prefix but parent is present.
		if (DriverUtils.isBlank(prefix) && ret != null) {
			return ret;
		}

		// Now look for aliases.
		PropertyPath found_byalias = null, found_byname = null;
		// Alias matches always beat name matches. Among name matches, the first one found is kept
		// in the table loops.
		if (getParent() != null) {
			PropertyPath tbl = getParent();

			// Do the names match.
			if (DriverUtils.namesMatch(prefix, tbl.getAlias())) {
				// Find by TABLE ALIAS.
				found_byalias = tbl;
			}
			else if (found_byname == null && DriverUtils.namesMatch(prefix, tbl.getName())) {
				// Find by TABLE NAME.
				found_byname = tbl;
			}

			// Check the parent structure.
			if (tbl.getParent() != null) {
				PropertyPath itbl = tbl.getParent();

				// Replicate find by table and alias for the parent.
				if (DriverUtils.namesMatch(prefix, itbl.getAlias())) {
					// Find by TABLE ALIAS.
					found_byalias = tbl.getParent();
				}
				else if (DriverUtils.namesMatch(prefix, itbl.getName())) {
					// Find by TABLE NAME.
					found_byname = tbl.getParent();
				}
			}
		}

		//
		// Loop through the tables.
		//
		if (null == found_byalias && getSelectedColumns() != null) {
			for (int n = 0; n < getSelectedColumns().size(); n++) {
				PropertyPath tbl = getSelectedColumns().get(n);

				// Do the names match.
				if (DriverUtils.namesMatch(prefix, tbl.getAlias())) {
					// Find by TABLE ALIAS.
					found_byalias = tbl;
					// The first alias match in the table list ends the search, and joins are not
					// checked.
					break;
				}
				else if (found_byname == null && DriverUtils.namesMatch(prefix, tbl.getName())) {
					// Find by TABLE NAME.
					found_byname = tbl;
				}

				// Check the parent structure.
				if (tbl.getParent() != null) {
					PropertyPath itbl = tbl.getParent();

					// Replicate find by table and alias for the parent.
					if (DriverUtils.namesMatch(prefix, itbl.getAlias())) {
						// Find by TABLE ALIAS.
						found_byalias = tbl.getParent();
						break;
					}
					else if (found_byname == null && DriverUtils.namesMatch(prefix, itbl.getName())) {
						// Find by TABLE NAME.
						found_byname = tbl.getParent();
					}
				}
			}
		}

		// Check the joined tables.
		if (null == found_byalias && getJoins() != null) {
			for (int i = 0; i < getJoins().size(); i++) {
				JoinClause join = getJoins().get(i);
				if (join.getTable() != null) {
					PropertyPath tbl = join.getTable();
					// A join table's alias match does not stop the loop, so a later join with the
					// same alias replaces it. Only a parent alias match breaks.
					if (DriverUtils.namesMatch(prefix, tbl.getAlias())) {
						// Find by TABLE ALIAS.
						found_byalias = tbl;
					}
					if (found_byname == null && DriverUtils.namesMatch(prefix, tbl.getName())) {
						// Find by TABLE NAME.
						found_byname = tbl;
					}

					// Check the parent structure.
					if (tbl.hasParent()) {
						PropertyPath itbl = tbl.getParent();

						// Replicate find by table and alias for the parent.
						if (DriverUtils.namesMatch(prefix, itbl.getAlias())) {
							// Find by TABLE ALIAS.
							found_byalias = itbl;
							break;
						}
						else if (found_byname == null && DriverUtils.namesMatch(prefix, itbl.getName())) {
							// Find by TABLE NAME.
							found_byname = itbl;
						}
					}
				}
			}
		}

		// Return the best option available.
		return found_byalias != null ? found_byalias : found_byname;
	}

	/**
	 * Return the list of joined tables.
	 * 
	 * @return the list of joined tables.
	 */
	@Override
	public NodeList<JoinClause> getJoins() {
		return this.joins;
	}

	/**
	 * Return whether this is an aggregate query or not.
	 * 
	 * @return whether this is an aggregate query.
	 */
	@Override
	public boolean isAggregate() {
		return LiteralCheck.isAggregate(this);
	}

	/**
	 * Add a new table.
	 * 
	 * @param table the table to be added.
	 */
	public void addSelectedColumn(PropertyPath table) {
		selectedColumns.add(table);
	}

	/**
	 * Add the given expression to limit the rows to return.
	 * 
	 * @param filter the expression to use to filter the rows to return.
	 */
	@Override
	public void applyFilter(AbstractRowProcessor filter) {
		// Filters accumulate in the WHERE condition, joined with AND. For example, f1 then f2 gives (f1 AND
		// f2).
		if (this.whereCondition == null) {
			this.whereCondition = filter;
		}
		else {
			this.whereCondition = new BinaryExpression(this.whereCondition, LogicOperator.And, filter);
		}
	}

	/**
	 * Return the tables in this query.
	 * 
	 * @return the tables in this query.
	 */
	public NodeList<PropertyPath> getSelectedColumns() {
		return this.selectedColumns;
	}

	/**
	 * Set the list of tables.
	 * 
	 * @param selectedColumns the list of tables.
	 */
	public void setSelectedColumns(NodeList<PropertyPath> selectedColumns) {
		this.selectedColumns = selectedColumns;
		// The main table, tableName and joins are kept in step with slot 0. The list must be
		// non-null.
		if (this.selectedColumns.size() > 0) {
			table = this.selectedColumns.get(0);
			tableName = table != null ? table.getName() : null;
		}
		else {
			table = null;
			tableName = null;
		}

		this.joins.clear();
		LiteralCheck.collectJoins(this.joins, table);
	}

	/**
	 * Set the main table.
	 */
	@Override
	public void setParent(PropertyPath p) {
		// This replaces slot 0, or adds it if the list is empty, so any other tables keep their
		// positions.
		if (this.selectedColumns.size() == 0) {
			this.selectedColumns.add(p);
		}
		else {
			this.selectedColumns.set(0, p);
		}

		table = p;
		tableName = p != null ? p.getName() : null;

		// Joins are cleared first so that none are left over from the previous main table.
		this.joins.clear();
		LiteralCheck.collectJoins(this.joins, table);
	}

	public AbstractRowProcessor getWhereCondition() {
		return this.whereCondition;
	}

	@Override
	public void setColumns(NodeList<ColumnNode> columns) {
		this.columns = columns;
	}

	public void setWhereCondition(AbstractRowProcessor filter) {
		this.whereCondition = filter;
	}

	public void setGroupBy(NodeList<Expression> groupBy, boolean groupByAll) {
		this.wildcard = groupByAll;
		this.groupBy = groupBy;
	}

	@Override
	public Object clone() {
		SelectStatement2 clone = new SelectStatement2(null);
		// The clone gets a null dialect, so everything it needs must come from copyFrom.
		clone.copyFrom(this);

		return clone;
	}

	/**
	 * Copy source into this instance.
	 * 
	 * @param source the source node.
	 */
	@Override
	protected void copyFrom(SqlNode source) {
		super.copyFrom(source);

		final SelectStatement2 other = (SelectStatement2)source;
		// The lists and filters are cloned, so changes to the clone do not affect the source
		// lists.
		this.columns = other.columns == null ? null : (NodeList<ColumnNode>)other.columns.clone();
		this.whereCondition = other.whereCondition == null ? null : (AbstractRowProcessor)other.whereCondition.clone();
		this.having = other.having == null ? null : (AbstractRowProcessor)other.having.clone();
		this.orderBy = other.orderBy == null ? null : (NodeList<OrderItem>)other.orderBy.clone();
		this.groupBy = other.groupBy == null ? null : (NodeList<Expression>)other.groupBy.clone();
		this.selectedColumns = other.selectedColumns == null ? null : (NodeList<PropertyPath>)other.selectedColumns.clone();
		// Joins are not copied. They are rebuilt from the clone's first table.
		this.joins = other.joins == null ? null : new NodeList<JoinClause>();
		if (this.selectedColumns != null && this.selectedColumns.size() > 0) {
			LiteralCheck.collectJoins(this.joins, this.selectedColumns.get(0));
		}
		this.distinct = other.distinct;
		this.wildcard = other.wildcard;
	}

	/** Makes the table, with the joins chained after it, the whole FROM clause. */
	public void setFrom(PropertyPath from) {
		NodeList<PropertyPath> tables = new NodeList<PropertyPath>();
		tables.add(from);
		setSelectedColumns(tables);
	}

	/** Sets the selected columns, e.g. a list of ExpressionColumn. */
	public void setSelectList(NodeList<ColumnNode> columns) {
		setColumns(columns);
	}

	/** Sets the WHERE condition. */
	public void setCriteria(AbstractRowProcessor criteria) {
		setWhereCondition(criteria);
	}
}
