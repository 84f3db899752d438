/*
 * Flattens derived tables into the enclosing select. visit finds each InsertNode's source, and
 * checkNormalizable decides whether an inner query may be merged. rewriteSelect then rewrites the
 * outer columns against that inner query and folds in its filter, having, grouping, ordering,
 * limit and offset, working on a NormalizationContext captured from the outer query. Join chains
 * are walked so that derived tables on the right side of joins are merged too, with their join
 * conditions rewritten. The context is written back to the outer node at the end of visit.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/** Provides a class that normalizes parts of a SelectStatement, placing conditions, orderby, groupby, 
 *  aggregates on the top-level select statement.
 */ 
final class QueryNormalizer extends SqlVisitor {

	/**
	 * A refusal for a derived table on the right side of a join is added to this error list; a
	 * refusal for the leading source is thrown.
	 */
	public QueryNormalizer(SqlVisitor parent, List<Exception> errors) {
		super(parent, errors);
	}

	/** Flattens the derived tables of a statement into it; both sides of a join are visited.
	 * 
	 */
	@Override
	public void visit(SelectStatement statement, Context context) throws Exception {

		InsertNode node = null;

		// Anything that is not an InsertNode is left untouched.
		if (!(statement instanceof InsertNode))
			return;
		else {
			// For a join, each side is visited recursively and the method returns without changing
			// the join node.
			if (statement instanceof JoinNode2) {
				JoinNode2 join = (JoinNode2) statement;
				this.visit(join.getLeft(), context);
				this.visit(join.getRight(), context);
				return;
			} else {
				node = (InsertNode) statement;
				node.setVisitor(new VisitContext(this, errors, context));
			}
		}

		PropertyPath path = node.getParent();
		// With no source there is nothing to flatten.
		if (null == path)
			return;
		
		// rewriteSelect edits this snapshot of the outer query's pieces, and the node receives
		// them at the end.
		NormalizationContext currentCtx = NormalizationContext.capture((SelectStatement2) node);

		if (path.hasQuery() == true) {

			// A refusal here propagates out of visit.
			checkNormalizable(node, path.getQuery());

			// a derived table without an alias gets a placeholder one
			if (path.getQuery().getParent() == null) {
				// The placeholder is set after the check, so checkNormalizable still sees the
				// missing parent when it computes disc13.
				path.getQuery().setParent(new PropertyPath(NO_TABLE));
			} 

			PropertyPath sub = rewriteSelect(currentCtx, path.getQuery(), path.getAlias());

			// When joins follow the derived source, the merged source is attached to the first
			// join's right side with its condition. Every condition along the chain is then
			// rewritten with cr1, so references to the derived table's alias point into its inner
			// query.
			if (path.hasHandler()) {
				ColumnRewriter cr1 = new ColumnRewriter(new PropertyPath(path.getQuery(), path.getAlias()));
				path = ConditionUtil.attachCondition(sub, path.getHandler().getRight(),
						path.getHandler().getType(), path.getHandler().isReversed(), path.getHandler().isLateral(),
						path.getHandler().getCondition());

				PropertyPath curr = path;
				// Follows each JoinClause's right side until it reaches a source with no further
				// join.
				while (curr.hasHandler()) {
					JoinClause j = curr.getHandler();
					AbstractRowProcessor cond1 = (AbstractRowProcessor) ConditionUtil
							.rewriteTree(j.getCondition(), null, cr1);
					path = ConditionUtil.replaceCondition(path, j,
							new JoinClause(j.getType(), j.getRight(), cond1, j.isLateral(), j.isReversed()));
					curr = j.getRight();
				}

			} else {
				// if there is no handler for parent, then just replace the
				// paren't query with the sub.
				path = sub;
			}
		}

		// Second pass over the right sides of the join chain. Sides without a query are skipped,
		// and each derived table found is merged the same way as the leading source.
		PropertyPath walker = path;
		while (walker.hasHandler()) {
			JoinClause j = walker.getHandler();
			walker = j.getRight();

			if ( !walker.hasQuery())
				continue;				
			
			// Read-only derived tables stay as separate sources.
			if (j.getRight().getQuery().isReadOnly()) { // this table is read only, so we are good
					continue;
			}

			// A derived table that cannot be merged is recorded in errors and kept as it is; later
			// join sides are still processed.
			try {
				checkNormalizable(node, j.getRight().getQuery());
			} catch (Exception e) {
				errors.add(e);

				continue;
			}

			PropertyPath sub = rewriteSelect(currentCtx, walker.getQuery(), j.getRight().getAlias());
			
			// The merged source takes over the join that followed the derived table, so the chain
			// stays linked.
			if (walker.hasHandler()) {				
				sub = ConditionUtil.attachCondition(sub, walker.getHandler().getRight(),
						walker.getHandler().getType(), walker.getHandler().isReversed(),
						walker.getHandler().isLateral(), walker.getHandler().getCondition());
			}

			// The condition that joins this derived table is rewritten against its inner query and
			// installed together with the merged source in place of the old right side.
			AbstractRowProcessor cond1 = (AbstractRowProcessor) ConditionUtil.rewriteTree(j.getCondition(), null,
					new ColumnRewriter(new PropertyPath(walker.getQuery(), walker.getAlias())));

			path = ConditionUtil.replaceCondition(path, j,
					new JoinClause(j.getType(), sub, cond1, j.isLateral(), j.isReversed()));
				
			
		}

		// finally, push the accumulated changes in currentCtx to node
		node.setParent(path);
		node.setColumns(currentCtx.members);
		((SelectStatement2) node).setHaving(currentCtx.having);
		node.setFilter(currentCtx.where);
		node.setGroupItems(currentCtx.groupItems);
		((SelectStatement2) node).setOrderItems(currentCtx.orderItems, node.getSortFlags());
		node.setLimit(currentCtx.limit);
		node.setOffset(currentCtx.offset);

	}

	// alias given to a derived table that has none
	public static final String NO_TABLE = "NO_TABLE_QUERY_TABLE";

	/**
	 * Merges one derived query, moving, which the outer query knows as alias, into currentCtx and
	 * returns the source that replaces it. Outer columns and conditions go through a
	 * ColumnRewriter bound to that path, while moving's own filter, having, grouping and ordering
	 * go through a TableRewriter.
	 */
	private PropertyPath rewriteSelect(NormalizationContext currentCtx, InsertNode moving, String alias)
			throws Exception {
		// the outer filter moves into having
		if (SelectAnalysis.anyMatches(moving.getColumns())) {
			// This happens before the outer filter is rewritten, so the moved conditions are
			// rewritten along with the having clause further down.
			currentCtx.having = (AbstractRowProcessor) ConditionUtil.conjoin(currentCtx.having, currentCtx.where);
			currentCtx.where = null;
		}

		int len = currentCtx.members.size();
		ColumnRewriter cr = new ColumnRewriter(new PropertyPath(moving, alias));

		for (int i = 0; i < len; i++) {
			ColumnNode col = currentCtx.members.get(i);

			if (col instanceof StarColumnRef) {
				// skip star ( * )
				continue;
			}
			// make sure all exprs are migrated from childs to movingSelect
			else if (col.getTable() == null || OsUtils.namesEqual(col.getTable().getAlias(), alias) == true) {
				// Unqualified columns are rewritten as well: with alias t, both x and t.x are
				// mapped into moving, while u.x is left as is.
				ColumnNode rew = (ColumnNode) ConditionUtil.rewriteTree(col, null, cr);
				currentCtx.members.set(i, rew);
			}
			// columns of other derived tables stay as they are
		}

		TableRewriter tr = new TableRewriter(new PropertyPath(moving, alias));

		// The outer filter is rewritten first and then conjoined with moving's filter, so the
		// conditions of both levels apply in the merged query.
		currentCtx.where = (AbstractRowProcessor) ConditionUtil.rewriteTree(currentCtx.where, null, cr);
		currentCtx.where = (AbstractRowProcessor) ConditionUtil.conjoin(currentCtx.where,
				ConditionUtil.rewriteTree(moving.getFilter(), null, tr));

		currentCtx.having = (AbstractRowProcessor) ConditionUtil.rewriteTree(currentCtx.having, null, cr);
		// The inner having condition goes only through the table rewriter before it is conjoined.
		currentCtx.having = (AbstractRowProcessor) ConditionUtil.conjoin(currentCtx.having,
				ConditionUtil.rewriteTree(((SelectStatement2) moving).getHaving(), null, tr));

		for (int i = 0; i < currentCtx.groupItems.size(); i++) {			
			OrderItem o = currentCtx.groupItems.get(i);
			SqlExpr g = o.getExpression();

			// Only ExpressionColumn group items of the outer query are rewritten; other
			// expressions stay as written.
			if (g instanceof ExpressionColumn) {				
				ColumnNode c1 = (ColumnNode) ConditionUtil.rewriteTree(g, null, cr);

				// This is an identity comparison: when rewriteTree hands back the same object,
				// nothing changed, and the original OrderItem is kept.
				if (c1 != g) {
					// a rewritten aliased column is rebuilt with its alias
					if ((c1).isAliased() == true) {
						c1 = new ColumnExpressionBuilder().withColumn(c1).withAlias(c1.getAliasName(), false)
								.build();
					}

					OrderItem oi = new OrderItem(c1, o.getSortOrder(), o.getNullOrder(), o.getCollation());
					currentCtx.groupItems.set(i, oi);
				}
			}
		}

		// Inner grouping is appended after the outer items, so outer [a] and inner [b] give [a,
		// b].
		for (int i = 0; i < moving.getGroupItems().size(); i++) {
			OrderItem o = moving.getGroupItems().get(i);
			SqlExpr g = o.getExpression();
			g = ConditionUtil.rewriteTree(g, null, tr);
			if (g != o.getExpression())
				o = new OrderItem(g, o.getSortOrder(), o.getNullOrder(), o.getCollation());
			currentCtx.groupItems.add(o);
		}

		// Outer order items keep their positions and moving's items follow them, in the same way
		// as the grouping merge above.
		for (int i = 0; i < currentCtx.orderItems.size(); i++) {			
			SqlExpr g = currentCtx.orderItems.get(i);
			SqlExpr g1 = ConditionUtil.rewriteTree(g, null, cr);

			if (g1 != g) // changed
			{
				if (g1 instanceof ColumnNode && ((ColumnNode) g1).isAliased() == true) {
					g1 = new ColumnExpressionBuilder().withColumn(g1).withAlias(((ColumnNode) g1).getAliasName(), false).build();
					currentCtx.orderItems.set(i, g1);
				} else {
					currentCtx.orderItems.set(i, g1);
				}
			}
		}

		for (SqlExpr g : moving.getOrderItems()) {
			g = ConditionUtil.rewriteTree(g, null, tr);
			currentCtx.orderItems.add(g);
		}

		// remember these for moving to thisquery
		if (moving.getLimit() != null)
			currentCtx.limit = moving.getLimit();

		// A non-null inner limit or offset overrides the outer value.
		if (moving.getOffset() != null)
			currentCtx.offset = moving.getOffset();

		PropertyPath ret = null;
		// An inner source that has joins is returned whole so its chain stays intact. A single
		// inner source is copied with the outer alias, so the outer query keeps addressing it by
		// the derived table's name.
		if (moving.getJoins().size() > 0)
			ret = moving.getParent();
		else
			ret = new PropertyPath(moving.getParent().getSchema(), moving.getParent().getTable(),
					moving.getParent().getName(), alias, null, moving.getParent().getParent(),
					moving.getParent().getQuery(), moving.getParent().getContext(), moving.getParent().getPolicy(),
					moving.getParent().getLimit());

		return ret;

	}

	
	private static NodeList<ColumnNode> collectMembers(PropertyPath ft) throws Exception {
		ColumnRewriterBase cr1;
		NodeList<ColumnNode> ret = new NodeList<ColumnNode>();
		for (ColumnNode n : ft.getQuery().getColumns()) {
			ColumnNode toPut = n;
			if (!ft.getQuery().isReadOnly()) {
				PropertyPath pp = new PropertyPath(ft.getQuery().getParent().getAlias(), ft.getAlias());
				cr1 = new ColumnMapper(pp);
				cr1.setColumn(n);
				ColumnNode n1 = (ColumnNode) cr1.getResult();
				if (n1 != null)
					toPut = n1;
			}
			ret.add(toPut);
		}
		return ret;
	}

	/**
	 * Mutable holder for the outer query's columns, filters, grouping, ordering, limit and offset
	 * while derived tables are merged into it.
	 */
	static class NormalizationContext {

		public static NormalizationContext capture(SelectStatement2 moving) {

			NormalizationContext nc = new NormalizationContext();

			// capture stores the getters' results as they are returned and makes no copies itself.
			nc.members = moving.getColumns();
			nc.orderItems = moving.getOrderItems();
			nc.groupItems = moving.getGroupItems();
			nc.where = moving.getFilter();
			nc.having = moving.getHaving();
			nc.limit = moving.getLimit();
			nc.offset = moving.getOffset();

			return nc;
		}

		public NodeList<ColumnNode> members;
		public AbstractRowProcessor where;
		public AbstractRowProcessor having;
		public NodeList<SqlExpr> orderItems;
		public NodeList<OrderItem> groupItems;
		public SqlExpr limit;
		public SqlExpr offset;

	}

	/**
	 * Structural vetoes. q must not be a join, must select no SubqueryExpression, must not combine
	 * duplicate names with outer ordering, and must have no filter or where condition when the
	 * outer query has joins.
	 */
	private static boolean canNormalize(InsertNode in, InsertNode q) {

		if ((q instanceof JoinNode2) == true) {
			return false;
		}

		SelectStatement2 sq = (SelectStatement2) q;

		boolean containsSubq = false;

		for (ColumnNode n : sq.getColumns()) {
			if (n instanceof SubqueryExpression) {
				containsSubq = true;
				break;
			}
		}

		// Duplicate names block a merge only when the outer query has order items.
		boolean containsDupName = hasDuplicateName(q.getColumns()) && in.getOrderItems().size() > 0;

		return !(in.getJoins().size() > 0 && (sq.getFilter() != null || sq.getWhereCondition() != null))
				&& !containsSubq && !containsDupName;
	}

	/**
	 * Returns true when any column is a FunctionCall with an over clause; checkNormalizable
	 * refuses to merge a q like that.
	 */
	private static boolean hasNamedMember(NodeList<ColumnNode> columns) {
		for (ColumnNode n : columns) {
			if ((n instanceof FunctionCall) && ((FunctionCall) n).getOverClause() != null) {
				return true;
			}
		}

		return false;
	}

	

	/**
	 * Throws when q cannot be flattened into in.
	 * 
	 * @param in
	 * @param q
	 * @throws Exception
	 */
	private static  void checkNormalizable(InsertNode in, InsertNode q) throws Exception {

		// In the final test, disc2, disc5 and disc10 must be true, while disc6, disc7, disc9,
		// disc11, disc12, disc13 and disc14 must be false; any other combination throws.
		boolean checkNorm = q instanceof SelectStatement2;
		boolean disc1 = true;
		// disc1 holds when the outer query has no filter, or only a SubqueryNode filter.
		if (in.getFilter() != null && !((in.getFilter()) instanceof SubqueryNode)) {
			disc1 = false;
		}

		boolean childSingle = 0 == q.getJoins().size();

		// disc3 holds when the outer source is not followed by a join.
		boolean disc3 = !in.getParent().hasHandler();

		boolean disc2 = childSingle || disc3;

		// A side counts as shallow when SelectAnalysis.anyMatches finds nothing in its columns and
		// it has no order items.
		boolean shallowSelectInnerMember = !SelectAnalysis.anyMatches(in.getColumns()) && 0 == in.getOrderItems().size();
		boolean shallowSelectOuterMember = !SelectAnalysis.anyMatches(q.getColumns()) && 0 == q.getOrderItems().size();

		boolean disc5 = !hasNamedMember(q.getColumns());

		// A DISTINCT inner query blocks the merge if it is read-only or does not select exactly
		// one column.
		boolean disc6 = q.isDistinct() && (q.isReadOnly() == true || q.getColumns().size() != 1);

		boolean disc7 = true;

		int cols = 1;
		
		if (q instanceof SelectStatement2) {
			cols = ((SelectStatement2) q).getSelectedColumns().size();

			if (cols <= 1 )
				disc7 = false;				
		}
		
		boolean disc8 = q.getLimit() != null || q.getOffset() != null; // child has a limit or offset
		boolean disc9 = (in.getLimit() != null || in.getOffset() != null) && disc8; // parent and child both have a limit or an offset

		// at least one side must be shallow; if only in is, it also needs disc3 and disc1
		boolean disc10 = false;
		if (shallowSelectInnerMember && shallowSelectOuterMember) {
			disc10 = true;
		} else if (shallowSelectInnerMember) {
			// For example, if the outer query is shallow, the inner one is not, and the outer
			// source is joined, then disc3 is false, disc10 stays false and the merge is refused.
			if (disc3 && disc1)
				disc10 = true;
		} else if (shallowSelectOuterMember) {
			disc10 = true;
		}

		// disc11 vetoes an inner limit or offset unless the outer query is shallow and not
		// read-only.
		boolean disc11 = disc8 && (in.isReadOnly() == true || shallowSelectInnerMember == false); 
		
		boolean disc12 = q.hasSubquery() ;
		
		// disc13 vetoes a q with no parent source unless the outer query is unjoined, shallow, and
		// has either no filter or a subquery filter.
		boolean disc13 = q.getParent() == null && !(disc3 && shallowSelectInnerMember && disc1);
	
		// don't push up if both have group by items
		boolean disc14 = q.getGroupItems() != null && q.getGroupItems().size() != 0 && in.getGroupItems() != null && in.getGroupItems().size() != 0;
		
		// b carries the structural vetoes computed by canNormalize.
		boolean b = QueryNormalizer.canNormalize(in, q);

		if (checkNorm && b && disc2 && disc10 && !disc9 && !disc7 && !disc11 && !disc12 && !disc6
				&& !disc13 && disc5 && !disc14) {
			return;
		}
		
		// The message embeds the outer statement's text through in.toString().
		throw ErrorFactory2.newException("Normalization No Support Exception",
				"Normalization is not supported for the SQL statement '{0}'.", new Object[] { in.toString() });
	}

	/**
	 * Returns true when some column refers, anywhere inside its expression, to a name that a
	 * column in the same list uses as its alias.
	 */
	private static boolean hasDuplicateName(NodeList<ColumnNode> columns) {
		ArrayList<String> columnNames = new ArrayList<String>();

		for (ColumnNode n : columns) {
			if (n.isAliased() == true) {
				columnNames.add(n.getAliasName());
			}
		}

		for (ColumnNode n : columns) {
			boolean contains = QueryNormalizer.containsName(columnNames, n);

			if (contains == true)
				return true;
		}

		return false;
	}

	/**
	 * Recurses through function arguments and through both sides of binary expressions and
	 * predicates; any other node kind yields false.
	 */
	private static boolean containsName(ArrayList<String> columnNames, SqlExpr n) {

		if (n instanceof FunctionCall) {
			for (SqlExpr e : ((FunctionCall) n).getArguments()) {
				if (containsName(columnNames, e) == true)
					return true;
			}
		} else if (n instanceof BinaryExpression) {
			if (containsName(columnNames, ((BinaryExpression) n).getLeft()) == true)
				return true;
			if (containsName(columnNames, ((BinaryExpression) n).getRight()) == true)
				return true;
		} else if (n instanceof BinaryPredicate) {
			if (containsName(columnNames, ((BinaryPredicate) n).getLeft()) == true)
				return true;
			if (containsName(columnNames, ((BinaryPredicate) n).getRight()) == true)
				return true;
		}

		else if (n instanceof ExpressionColumn) {
			ExpressionColumn column = (ExpressionColumn) n;

			// Aliased ExpressionColumns never match; only unaliased ones are compared, through
			// getAliasName(), against the collected aliases.
			if (column.isAliased() == true)
				return false;

			for (String name : columnNames) {				
				if ( OsUtils.namesEqual(name, column.getAliasName())) {
					return true;
				}
			}
		}

		return false;
	}
}
