package ValvoTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Turns CROSS APPLY and OUTER APPLY of a subquery into a join that the server runs: each equality
 * of the subquery's WHERE clause between one of its own expressions and a table before it becomes
 * the join condition, and the subquery selects that expression under a name of its own, e.g.
 * a CROSS APPLY (SELECT b.v FROM b WHERE b.x = a.x) y becomes
 * a INNER JOIN (SELECT b.v, b.x AS _ca1 FROM b) y ON y._ca1 = a.x. A subquery that reads the
 * tables before it in any other way cannot be joined so.
 */
final class ApplySubqueryRewriter
{
	private ApplySubqueryRewriter() {
	}

	/** The query with its applied subqueries joined; the query itself when it applies none. */
	static SelectQuery rewrite(SelectQuery query) throws Exception
	{
		PropertyPath from = query.getParent();
		PropertyPath joined = rewrite(from, new HashSet<String>());
		if (joined == from)
			return query;
		SelectQuery copy = (SelectQuery) query.clone();
		copy.setParent(joined);
		return copy;
	}

	/** The table with the applied subqueries of its join chain joined; outer holds the names before it. */
	private static PropertyPath rewrite(PropertyPath table, HashSet<String> outer) throws Exception
	{
		if (name(table) != null)
			outer.add(name(table));
		JoinClause join = table.getHandler();
		if (join == null)
			return table;
		PropertyPath right = rewrite(join.getTable(), outer);
		AbstractRowProcessor condition = join.getCondition();
		if (join.isLateral() && right.hasQuery() && right.getQuery() instanceof SelectQuery)
		{
			SelectQuery sub = (SelectQuery) ((SelectQuery) right.getQuery()).clone();
			// a name that the subquery gives one of its own tables is not an outer table there
			HashSet<String> before = new HashSet<String>(outer);
			for (PropertyPath t = sub.getParent(); t != null; t = t.getHandler() == null ? null : t.getHandler().getTable())
				before.remove(name(t));
			if (sub.getLimit() != null)
				throw new SqlException("Engine", "A CROSS APPLY subquery with a LIMIT cannot be joined.");
			List<AbstractRowProcessor> kept = new ArrayList<AbstractRowProcessor>();
			for (AbstractRowProcessor term : terms(sub.getWhere()))
			{
				Expression inner = null, other = null;
				if (term instanceof BinaryPredicate && ((BinaryPredicate) term).getOperator() == CompareOp.EQUAL)
				{
					BinaryPredicate p = (BinaryPredicate) term;
					if (reads(p.getRight(), before) && !reads(p.getLeft(), before)) { inner = p.getLeft(); other = p.getRight(); }
					else if (reads(p.getLeft(), before) && !reads(p.getRight(), before)) { inner = p.getRight(); other = p.getLeft(); }
				}
				if (inner == null)
				{
					kept.add(term);
					continue;
				}
				// the subquery gives the inner side as a column, which the join compares
				String name = CrossApplyRewriter.ALIAS_PREFIX + sub.getColumns().size();
				sub.getColumns().add(new ExpressionColumn((PropertyPath) null, name + "_", name, inner));
				if (sub.getGroupBy() != null && sub.getGroupBy().size() > 0)
					sub.getGroupBy().add(inner);
				BinaryPredicate on = new BinaryPredicate(new ExpressionColumn(new PropertyPath(right.getAlias()), name), CompareOp.EQUAL, other);
				condition = condition == null ? on : new BinaryExpression(condition, LogicOperator.And, on);
			}
			AbstractRowProcessor where = null;
			for (AbstractRowProcessor term : kept)
				where = where == null ? term : new BinaryExpression(where, LogicOperator.And, term);
			sub.setWhere(where);
			for (ColumnNode column : columns(sub))
			{
				if (reads(column, before))
					throw new SqlException("Engine", "The CROSS APPLY subquery reads " + name(column.getTable()) + "." + column.getName() + " other than in an equality of its WHERE clause.");
			}
			right = new TableRef(sub, right.getAlias());
			join = new JoinClause(join.getType(), right, condition);
		}
		else if (right != join.getTable())
		{
			join = new JoinClause(join.getType(), right, condition, join.getUsing(), join.getOptions(), join.isLateral(), join.isReversed());
		}
		else
		{
			return table;
		}
		return new TableRef(table.getSchema(), table.getTable(), table.getName(), table.getAlias(), join, table.getParent(), table.getQuery(),
				table.getContext(), table.getPolicy(), table.getLimit());
	}

	/** The AND terms of a condition. */
	private static List<AbstractRowProcessor> terms(AbstractRowProcessor condition)
	{
		List<AbstractRowProcessor> terms = new ArrayList<AbstractRowProcessor>();
		if (condition instanceof BinaryExpression && ((BinaryExpression) condition).getOperator() == LogicOperator.And)
		{
			terms.addAll(terms(((BinaryExpression) condition).getLeft()));
			terms.addAll(terms(((BinaryExpression) condition).getRight()));
		}
		else if (condition != null)
		{
			terms.add(condition);
		}
		return terms;
	}

	/** Whether the expression is a column of one of the outer tables. */
	private static boolean reads(Expression e, HashSet<String> outer)
	{
		return e instanceof ColumnNode && ((ColumnNode) e).getTable() != null && outer.contains(name(((ColumnNode) e).getTable()));
	}

	/** The name a table goes by in its query, lower-cased: its alias, else its name. */
	private static String name(PropertyPath table)
	{
		String name = table.getAlias() != null ? table.getAlias() : table.getName();
		return name == null ? null : name.toLowerCase();
	}

	/** The columns that a query names, its nested queries left out. */
	private static List<ColumnNode> columns(SqlNode query) throws Exception
	{
		final List<ColumnNode> columns = new ArrayList<ColumnNode>();
		query.accept(new QueryVisitor() {
			public void visitExpr(PropertyPath e) { }
			public void visitNode(SqlNode n) { }
			public void visitSource(ColumnNode c) { columns.add(c); }
			public void visitClause(AbstractRowProcessor c) { }
		});
		return columns;
	}
}
