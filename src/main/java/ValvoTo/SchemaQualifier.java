/*
 * Walks a parsed query and rewrites the qualifiers of table paths, join tables and column
 * references by mode. The two strip modes drop qualifiers, and the default modes fill missing ones
 * from the configured catalog and schema. visit handles the query tree, and rewriteTable handles
 * one table path and its join chain. NameRewriter applies the same rule to column expressions
 * through ConditionUtil.rewriteTree. Nested queries are rewritten by wrapping them in a temporary
 * SelectQuery and visiting that.
 */
package ValvoTo;

import java.util.Iterator;

final class SchemaQualifier extends SqlVisitor {

	/**
	 * Fixed in the constructor. MODE_STRIP_ALL and MODE_KEEP_CATALOG route through stripNames, and
	 * any other value routes through applyDefaults.
	 */
	private int	mode;

	/**
	 * Column-reference rewriter built with the same mode; setCatalog and setSchema keep its values
	 * in step with the fields here.
	 */
	private NameRewriter nameRewriter;

	private String catalog = null;

	/**
	 * The default schema here is also passed to nameRewriter by the constructor, so column and
	 * table rewrites in the default modes use the same value until setSchema is called.
	 */
	private String schema = "DefaultSchema";

	public static final int MODE_STRIP_ALL = 1;

	public static final int MODE_KEEP_CATALOG = 2;

	public static final int MODE_DEFAULT_SCHEMA = 3;

	public static final int MODE_DEFAULT_ALL = 4;

	public static final int MODE_DEFAULT_CATALOG = 5;

	/**
	 * Passes null as the second base argument; the rewriter starts with the default schema and no
	 * catalog.
	 */
	public SchemaQualifier(SqlVisitor parent, int mode) {
		super(parent, null);
		this.mode = mode;
		nameRewriter = new NameRewriter(this.mode);
		nameRewriter.setSchema(schema);
	}

	/**
	 * Returns this for chaining; call before visiting, since rewriting reads the value at visit
	 * time.
	 */
	public SchemaQualifier setCatalog(String val) {
		catalog = val;
		nameRewriter.setCatalog(catalog);
		return this;
	}

	public SchemaQualifier setSchema(String val) {
		schema = val;
		nameRewriter.setSchema(schema);
		return this;
	}

	@Override
	public void visit(SqlNode node, Context context) throws Exception {
		// A join has no qualifiers of its own, so only its two sides are visited.
		if (node instanceof JoinNode2) {
			visit(((JoinNode2) node).getLeft(), context);
			visit(((JoinNode2) node).getRight(), context);
			return;
		}

		// The node is first visited through a VisitContext so nested nodes are handled. Then a
		// root node, or a query that is not a SelectQuery (a UNION), stops here, and only a
		// SelectQuery with a parent has its columns, tables and conditions rewritten.
		if (node instanceof InsertNode || node.getParent() == null) {
			node.accept(new VisitContext(this, errors, context));

			if (node.getParent() == null || !(node instanceof SelectQuery))
				return;

			SelectQuery select = (SelectQuery) node;
			NodeList<ColumnNode> columns = select.getColumns();

			NodeList<ColumnNode> newColumns = new NodeList<ColumnNode>();

			// In the strip modes, select-list columns go through NameRewriter into a fresh list
			// that replaces the old one.
			if (mode == MODE_STRIP_ALL || mode == MODE_KEEP_CATALOG) {
				Iterator<ColumnNode> it = columns.iterator();
				while (it.hasNext()) {
					ColumnNode cn = (ColumnNode) ConditionUtil.rewriteTree(it
							.next(), null, nameRewriter);
					newColumns.add(cn);
				}
				select.setColumns(newColumns);
			}
			// Each selected table path is rewritten in place, and the first one also replaces the
			// select's parent.
			for (int i = 0; i < select.getSelectedColumns().size(); i++) {
				PropertyPath pp = rewriteTable(select
						.getSelectedColumns().get(i));
				select.getSelectedColumns().set(i, pp);
				if (0 == i)
					select.setParent(pp);
			}

			if (select.getWhereCondition() != null) {
				Expression ex = (Expression) ConditionUtil.rewriteTree(select
						.getWhereCondition(), null, nameRewriter);
				// rewriteTree signals a change by returning a different object, so the condition
				// is replaced only when NameRewriter built a new column.
				if (ex != select.getWhereCondition())
					select.setWhereCondition((AbstractRowProcessor) ex);
			}

			if (select.getFilter() != null) {
				Expression ex = (Expression) ConditionUtil.rewriteTree(select.getFilter(),
						null, nameRewriter);
				if (ex != select.getFilter())
					select.setFilter((AbstractRowProcessor) ex);
			}
			return;
		}

		// Reached by a node that has a parent and is not an insert. Its parent path is rewritten
		// by the mode's rule.
		if (mode == MODE_STRIP_ALL || mode == MODE_KEEP_CATALOG)
			node.setParent(NameRewriter.stripNames(mode, node.getParent()));
		else
			node.setParent(NameRewriter.applyDefaults(mode, node.getParent(),
					catalog, schema));

		if (node instanceof SelectNode) {
			NodeList<PropertyPath> tables = ((SelectNode) node).getTables();
			// A null or empty table list is left alone. Otherwise every table, joins included,
			// goes through rewriteTable into a new list.
			if (tables != null && tables.size() > 0) {
				NodeList<PropertyPath> newTables = new NodeList<PropertyPath>();
				for (PropertyPath table : tables)
					newTables.add(rewriteTable(table));
				((SelectNode) node).setTables(newTables);
			}
		}
	}

	/**
	 * Returns a new path whenever anything changed. For example, in MODE_DEFAULT_SCHEMA with
	 * schema "s", a plain path "t" with neither slot set comes back as (null, "s", "t").
	 */
	private PropertyPath rewriteTable(PropertyPath table) throws Exception {
		PropertyPath propertyPath;
		if (mode == MODE_STRIP_ALL || mode == MODE_KEEP_CATALOG)
			propertyPath = NameRewriter.stripNames(mode, table);
		else
			propertyPath = NameRewriter.applyDefaults(mode, table, catalog,
					schema);

		// A path with a parent wraps a nested query. A throwaway SelectQuery with empty columns
		// carries that query through visit. If the parent comes back as a different object, the
		// path is rebuilt around it with both qualifier slots null.
		if (propertyPath.getParent() != null) {
			SelectQuery sq = new SelectQuery(null);
			sq.setParent(propertyPath.getParent());
			sq.setColumns(new NodeList<ColumnNode>());
			visit(sq, null);
			if (propertyPath.getParent() != sq.getParent())
				propertyPath = new PropertyPath(null, null, propertyPath
						.getName(), propertyPath.getAlias(), propertyPath
						.getHandler(), sq.getParent(), null, null,
						propertyPath.getPolicy(), propertyPath.getLimit());
		}

		JoinClause hn = propertyPath.getHandler();

		// Walks the join chain, rewriting each join condition and each joined table.
		while (hn != null) {
			PropertyPath prev = hn.getTable();

			AbstractRowProcessor cond = hn.getCondition();
			AbstractRowProcessor newCond = (AbstractRowProcessor) ConditionUtil
					.rewriteTree(cond, null, nameRewriter);

			PropertyPath tn = null;
			if (mode == MODE_STRIP_ALL || mode == MODE_KEEP_CATALOG)
				tn = NameRewriter.stripNames(mode, prev);
			else
				tn = NameRewriter.applyDefaults(mode, prev, catalog, schema);

			// cur tracks which clause currently sits in the chain, so the nested-query replacement
			// below targets the substituted clause rather than the one already removed.
			JoinClause cur = hn;
			if (tn != prev || newCond != cond) {
				JoinClause jc = new JoinClause(hn.getType(), tn, newCond, hn
						.getLeftColumns(), hn.getRightColumns());
				propertyPath = ConditionUtil.replaceCondition(propertyPath, hn,
						jc);
				cur = jc;
			}

			if (prev.getParent() != null) {
				SelectQuery sq = new SelectQuery(null);
				sq.setColumns(new NodeList<ColumnNode>());
				sq.setParent(prev.getParent());
				visit(sq, null);

				if (prev.getParent() != sq.getParent()) {
					tn = new PropertyPath(null, null, prev.getName(), prev
							.getAlias(), prev.getHandler(), sq.getParent(),
							null, null, prev.getPolicy(), prev.getLimit());

					JoinClause jc = new JoinClause(hn.getType(), tn, newCond,
							hn.getLeftColumns(), hn
							.getRightColumns());
					propertyPath = ConditionUtil.replaceCondition(propertyPath,
							cur, jc);
				}
			}

			// Advances from the original joined table's handler, so the walk follows the chain as
			// it was before rewriting.
			hn = prev.getHandler();
		}
		return propertyPath;
	}

	/**
	 * Visitor for ConditionUtil.rewriteTree: accept picks which column references to touch, and
	 * rewrite swaps in their new table path.
	 */
	static class NameRewriter implements ExpressionVisitor {
		private int mode;

		private String catalog = null;

		private String schema = null;

		public NameRewriter(int mode) {
			this.mode = mode;
		}

		public void setCatalog(String val) {
			catalog = val;
		}

		public void setSchema(String val) {
			schema = val;
		}

		@Override
		public boolean accept(Expression expression, Expression context) {
			// Only column references with a table path qualify. MODE_DEFAULT_ALL acts when either
			// slot is empty, and MODE_DEFAULT_SCHEMA acts only when both are. MODE_DEFAULT_CATALOG
			// accepts none, so column qualifiers stay as written in that mode.
			if (!(expression instanceof ExpressionColumn))
				return false;

			PropertyPath table = ((ExpressionColumn) expression).getTable();
			if (table != null) {
				if ((table.getSchema() == null || table.getTable() == null)
						&& this.mode == MODE_DEFAULT_ALL)
					return true;

				if (table.getSchema() == null && table.getTable() == null
						&& this.mode == MODE_DEFAULT_SCHEMA)
					return true;
			}

			if (table != null && (mode == MODE_STRIP_ALL || mode == MODE_KEEP_CATALOG))
				return true;

			return false;
		}

		@Override
		public Expression rewrite(Expression expression, Expression context) {
			ExpressionColumn ec = (ExpressionColumn) expression;
			PropertyPath tn = null;
			if (mode == MODE_STRIP_ALL || mode == MODE_KEEP_CATALOG)
				tn = stripNames(mode, ec.getTable());
			else
				tn = applyDefaults(mode, ec.getTable(), catalog, schema);

			// Returns the same object when the path is unchanged, and callers compare by identity
			// to skip replacing conditions.
			if (tn != ec.getTable())
				return new ExpressionColumn(tn, ec.getColumnName(), ec
						.getAlias(), ec.getExpression());
			else
				return ec;
		}

		/**
		 * The result keeps the name, alias, handler, policy and limit, and nulls the parent, query
		 * and context slots. MODE_KEEP_CATALOG moves getSchema's value to the second slot. A path
		 * with neither slot set comes back unchanged, and so does a MODE_KEEP_CATALOG path with
		 * only getTable set.
		 */
		public static PropertyPath stripNames(int mode, PropertyPath table) {
			if (table.getSchema() == null && table.getTable() == null)
				return table;

			if (table.getSchema() != null) {
				if (mode == MODE_STRIP_ALL)
					return new PropertyPath(null, null, table.getName(), table
							.getAlias(), table.getHandler(), null, null, null,
							table.getPolicy(), table.getLimit());
				if (mode == MODE_KEEP_CATALOG) {
					return new PropertyPath(null, table.getSchema(), table
							.getName(), table.getAlias(), table.getHandler(),
							null, null, null, table.getPolicy(), table
									.getLimit());
				}
			} else if (table.getTable() != null && mode == MODE_STRIP_ALL) {
				return new PropertyPath(null, null, table.getName(), table
						.getAlias(), table.getHandler(), null, null, null, table
						.getPolicy(), table.getLimit());
			}

			return table;
		}

		/**
		 * If getSchema is null but getTable is set, MODE_DEFAULT_ALL puts catalog and schema in
		 * both slots, and MODE_DEFAULT_CATALOG puts catalog first and keeps getTable. A path with
		 * neither slot set is filled only if isPlain holds. Anything else, including any path with
		 * getSchema set, is returned as is.
		 */
		public static PropertyPath applyDefaults(int mode, PropertyPath table,
				String catalog, String schema) {
			if (table.getSchema() == null && table.getTable() != null) {
				if (mode == MODE_DEFAULT_ALL)
					return new PropertyPath(catalog, schema, table.getName(),
							table.getAlias(), table.getHandler(), null, null,
							null, table.getPolicy(), table.getLimit());
				if (mode == MODE_DEFAULT_CATALOG)
					return new PropertyPath(catalog, table.getTable(), table
							.getName(), table.getAlias(), table.getHandler(),
							null, null, null, table.getPolicy(), table
									.getLimit());
			}

			if (table.getSchema() == null && table.getTable() == null
					&& table.isPlain()) {
				if (mode == MODE_DEFAULT_ALL)
					return new PropertyPath(catalog, schema, table.getName(),
							table.getAlias(), table.getHandler(), null, null,
							null, table.getPolicy(), table.getLimit());
				if (mode == MODE_DEFAULT_SCHEMA)
					return new PropertyPath(null, schema, table.getName(),
							table.getAlias(), table.getHandler(), null, null,
							null, table.getPolicy(), table.getLimit());
			}

			return table;
		}
	}
}
