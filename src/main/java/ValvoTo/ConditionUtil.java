/*
 * Static helpers for join conditions and table references. conjoin ANDs two conditions.
 * attachCondition and replaceCondition follow a table's join chain, where each JoinInfo points at
 * the next joined table, and copy every reference on the way to the link they alter. rewriteTree
 * walks an expression tree with a visitor and copies a node only when a child changed, so
 * untouched subtrees keep their identity. The other methods test whether a condition joins
 * adjacent tables in a chain, or split an AND tree into column equalities and other predicates.
 */
package ValvoTo;

final class ConditionUtil {
	public static SqlExpr conjoin(SqlExpr condition1, SqlExpr condition2) {
		if (condition1 == null || condition2 == null)
			return (condition1 == null ? condition2 : condition1);
		
		return new BinaryExpression(
				(AbstractRowProcessor) condition1, LogicOperator.And, (AbstractRowProcessor) condition2);
	}
	
	public static TableRef attachCondition(PropertyPath base, PropertyPath table,
			JoinType joinOp, boolean leftJoin, boolean implJoin, AbstractRowProcessor condition) {
		TableRef newRef;
		
		// Base already joins another table: recurse into that table so the new join lands at the
		// chain's end, then copy base with its existing join type, condition and flags.
		if (base.getHandler() != null) {
			JoinInfo jctx = JoinInfo.of(base.getHandler());
			TableRef joined = attachCondition(jctx.getJoinedTable(),
					table, joinOp, leftJoin, implJoin, condition);
			jctx = new JoinInfo(
					jctx.getJoinType(), joined, jctx.getCondition(),
					jctx.isImplicitJoin(), jctx.isLeftJoin());
			newRef = new TableRef(base.getSchema(), base.getTable(),
					base.getName(), base.getAlias(), jctx, base.getParent(),
					base.getQuery(), base.getContext(), base.getPolicy(), base.getLimit());
		} else {
			// Base is the last table in the chain, so it gets a new join to table with the given
			// condition.
			JoinInfo jctx = new JoinInfo(
					joinOp, table, condition, implJoin, leftJoin);
			newRef = new TableRef(base.getSchema(), base.getTable(),
					base.getName(), base.getAlias(), jctx, base.getParent(),
					base.getQuery(), base.getContext(), base.getPolicy(), base.getLimit());
		}
		
		return newRef;
	}
	public static TableRef replaceCondition(TableRef ref, JoinClause existing, JoinClause joinCtxCorrelated) {
		return TableRef.of(replaceCondition((PropertyPath) ref, existing, joinCtxCorrelated));
	}

	public static PropertyPath replaceCondition(PropertyPath ref, JoinClause existing, JoinClause joinCtxCorrelated) {
		if (null == ref)
			return ref;
		if (null == existing)
			return ref;
		
		// equals is used, so any join clause equal to existing is replaced, not only the same
		// instance.
		if (existing.equals(ref.getHandler())) {
			return new TableRef(ref.getSchema(), ref.getTable(),
					ref.getName(), ref.getAlias(), joinCtxCorrelated, ref.getParent(),
					ref.getQuery(), ref.getContext(), ref.getPolicy(), ref.getLimit());
		}
		
		if (ref.getHandler() != null) {
			JoinInfo join = JoinInfo.of(ref.getHandler());
			TableRef right = join.getJoinedTable();
			PropertyPath rightCorrelated = replaceCondition(
					right, existing, joinCtxCorrelated);
			// Identity check: ref is copied only when something deeper in the chain was replaced;
			// otherwise the same object comes back.
			if (rightCorrelated != right) {
				return new TableRef(ref.getSchema(), ref.getTable(),
						ref.getName(), ref.getAlias(),
						new JoinInfo(
								join.getJoinType(), rightCorrelated, join.getCondition(), 
								join.isImplicitJoin(), join.isLeftJoin()),
						ref.getParent(),
						ref.getQuery(), ref.getContext(), ref.getPolicy(), ref.getLimit());
			}
		}
		
		return ref;
	}
	public static SqlExpr rewriteTree(SqlExpr expr, SqlExpr parent, ExpressionVisitor callback) {
		// A matched node is replaced whole, and its children are not visited.
		if (callback.matches(expr, parent)) {
			return callback.replace(expr, parent);
		} else if (expr instanceof BinaryExpression) {
			BinaryExpression binExpr = (BinaryExpression)expr;
			SqlExpr left = binExpr.getLeft();
			SqlExpr right = binExpr.getRight();
			
			SqlExpr leftNew = rewriteTree(left, expr, callback);
			SqlExpr rightNew = rewriteTree(right, expr, callback);
			// Identity comparisons let an unchanged subtree return the very same node, which
			// callers up the tree rely on to skip copying.
			if (leftNew != binExpr.getLeft() || rightNew != binExpr.getRight()) {
				return new BinaryExpression((AbstractRowProcessor) leftNew, binExpr.getOperator(), (AbstractRowProcessor) rightNew);
			} else {
				return expr;
			}
		} else if (expr instanceof CastExpression) {
			SqlExpr src = ((CastExpression)expr).getOperand();
			SqlExpr srcNew = rewriteTree(src, expr, callback);
			if (srcNew != src) {
				return new CastExpression(
						srcNew, ((CastExpression)expr).getSubquery(), ((CastExpression)expr).getComparison(),
						((CastExpression)expr).getQuantifier());
			} else {
				return expr;
			}
		} else if (expr instanceof SubqueryNode) {
			// Subqueries are not entered, so conditions inside them are never rewritten.
			return expr;
		} else if (expr instanceof NotExpression) {
			SqlExpr arg = ((NotExpression)expr).getOperand();
			SqlExpr argNew = rewriteTree(arg, expr, callback);
			if (argNew != arg) {
				return new NotExpression((AbstractRowProcessor) argNew);
			} else {
				return expr;
			}
		} else if (expr instanceof BinaryPredicate) {
			BinaryPredicate pred = (BinaryPredicate)expr;
			SqlExpr left = pred.getLeft();
			SqlExpr right = pred.getRight();
			SqlExpr leftNew = rewriteTree(left, expr, callback);
			SqlExpr rightNew = rewriteTree(right, expr, callback);
			if (leftNew != pred.getLeft() || rightNew != pred.getRight()) {
				return new BinaryPredicate(leftNew, pred.getOperator(), pred.getQuantifier(), rightNew, pred.getEscape());
			} else {
				return expr;
			}
		} else if (expr instanceof FunctionCall) {
			FunctionCall func = (FunctionCall)expr;
			NodeList<SqlExpr> argsNew =
					new NodeList<>();
			boolean isChanged = false;
			for (SqlExpr arg : func.getArguments()) {
				SqlExpr argNew = rewriteTree(arg, func, callback);
				argsNew.add(argNew);
				if (argNew != arg)
					isChanged = true;
			}
			if (isChanged) {
				// The copy also carries the owner, qualifier and OVER clause of the original call.
				FunctionCall copy = new FunctionCall(func.getName(), func.getAlias(), argsNew, func.isAliased(), func.isDistinct());
				copy.setOwner(func.getOwner()); copy.setQualifier(func.getQualifier()); copy.setOverClause(func.getOverClause());
				return copy;
			} else {
				return expr;
			}
		} else if (expr instanceof WrappedExpression) {
			WrappedExpression coal = (WrappedExpression)expr;
			SqlExpr body = coal.getBody();
			// The wrapped body is rewritten as a pair, and the wrapper is rebuilt only if the pair
			// changed.
			SqlExpr bodyNew = rewriteLeaf((PairExpression)body, expr, callback);
			if (bodyNew != body) {
				return new WrappedExpression(coal.getKind(), (PairExpression)bodyNew);
			} else {
				return expr;
			}
		} else if (expr instanceof PairExpression) {
			return rewriteLeaf((PairExpression)expr,
					parent, callback);
		} else if ((expr instanceof ColumnRef2)
				|| (expr instanceof ParamMarker)
				|| (expr instanceof SubqueryExpression)) {
			// Column, parameter and subquery leaves have no children to rewrite.
			return expr;
		} else {
			return expr;
		}
	}
	private static SqlExpr rewriteLeaf(PairExpression leaf,
			SqlExpr parent, ExpressionVisitor callback) {
		SqlExpr left = leaf.getLeft();
		SqlExpr right = leaf.getRight();
		// The pair itself is passed as parent to its children.
		SqlExpr leftH = rewriteTree(left, leaf, callback);
		SqlExpr rightH = rewriteTree(right, leaf, callback);
		if (leftH != left || rightH != right) {
			return new PairExpression(
					leaf.getOperator(), leftH, rightH);
		}
		
		return leaf;
	}
	
	/**
	 * True only when the condition matches every adjacent pair; [a,b,c] checks (a,b) then (b,c)
	 * and stops at the first failure. A chain shorter than two entries gives true.
	 */
	public static boolean checkConsecutivePairs(AbstractRowProcessor condition, NodeList<? extends PropertyPath> joinChain) {
		boolean ret = true;
		
		int i = 0;
		for (; i + 1 < joinChain.size(); i++) {
			PropertyPath ref1 =
					joinChain.get(i);
			PropertyPath ref2 =
					joinChain.get(i + 1);
			
			ret = matchesPair(condition, ref1, ref2);
			if (!ret)
				break;
		}
		
		return ret;
	}
	public static boolean matchesPair(AbstractRowProcessor condition, PropertyPath ref0, PropertyPath ref1) {
		boolean ret = false;
		do
		{
			// For an AND, either joinable side may match the pair; an OR, another operator, or a
			// condition of any other kind gives false.
			if (condition instanceof BinaryExpression) {
				// Aggregated predicate:
				BinaryExpression expr = (BinaryExpression)condition;
				if (expr.getOperator() != LogicOperator.And)
					break;
				
				SqlExpr left = expr.getLeft();
				SqlExpr right = expr.getRight();
				if (left instanceof ConditionExpr && isJoinable((ConditionExpr)left)) {
					ret = matchesPair(
							(ConditionExpr)left, ref0, ref1);
				}
				if (!ret
						&& (right instanceof ConditionExpr) && isJoinable((ConditionExpr)right)) {
					ret = matchesPair(
							(ConditionExpr)right, ref0, ref1);
				}
			} else if (condition instanceof BinaryPredicate) {
				if (!isJoinable(condition))
					break;
				
				// When both are prefix tables, a column on each alias is needed. When only one is,
				// the other must have a query; when neither is, both must have one.
				if (TypeCodes.isPrefixTable(ref0)
						&& TypeCodes.isPrefixTable(ref1)) {
					ret = matchesColumns((BinaryPredicate)condition, ref0.getAlias(), ref1.getAlias());
				} else if (TypeCodes.isPrefixTable(ref0)) {
					if (ref1.hasQuery())
						ret = true;
				} else if (TypeCodes.isPrefixTable(ref1)) {
					if (ref0.hasQuery())
						ret = true;
				} else {
					if (ref0.hasQuery() && ref1.hasQuery())
						ret = true;
				}
			}
		}
		while (false);
		
		return ret;
	}
	public static boolean matchesColumns(BinaryPredicate pred, String alias0, String alias1) {
		boolean ret = false;
		do
		{
			// matchesPair only reaches here after isJoinable saw a ColumnRef on both sides.
			ColumnExpression left = (ColumnExpression)pred.getLeft();
			ColumnExpression right = (ColumnExpression)pred.getRight();
			
			// Either column order may match the two aliases.
			if (left.getTable() != null
					&& DriverUtils.identifiersEqual(alias0, left.getTable().getAlias())
					&& right.getTable() != null
					&& DriverUtils.identifiersEqual(alias1, right.getTable().getAlias())) {
				ret = true;
			} else if (left.getTable() != null
					&& right.getTable() != null
					&& DriverUtils.identifiersEqual(alias0, right.getTable().getAlias())
					&& DriverUtils.identifiersEqual(alias1, left.getTable().getAlias())) {
				ret = true;
			}
		}
		while (false);
		
		return ret;
	}
	
	/**
	 * A comparison is joinable only between two column references. An OR counts as joinable
	 * without looking at its sides, an AND needs both sides joinable, and any other kind of
	 * condition gives true.
	 */
	public static boolean isJoinable(AbstractRowProcessor condition) {
		boolean ret = true;
		do
		{
			if (condition instanceof BinaryPredicate) {
				BinaryPredicate pred = (BinaryPredicate)condition;
				SqlExpr left = pred.getLeft();
				SqlExpr right = pred.getRight();
				
				if ((left instanceof ColumnRef)
						&& (right instanceof ColumnRef)) {
					// Trivial join:
					break;
				} else {
					// Non-trivial, not joinable:
					ret = false;
					break;
				}
			} else if (condition instanceof BinaryExpression) {
				BinaryExpression expr = (BinaryExpression)condition;
				if (LogicOperator.Or == expr.getOperator()) {
					ret = true;
				} else {
					ret = isJoinable((ConditionExpr)expr.getLeft());
					if (ret)
						ret = isJoinable((ConditionExpr)expr.getRight());
				}
			}
		}
		while (false);
		
		return ret;
	}
	/**
	 * Flattens an AND tree. Equalities between two table-qualified column references go to
	 * joinEqualities, and every other comparison goes to otherExpressions. Meeting a non-AND
	 * binary expression clears the equalities gathered so far and skips that branch; sibling
	 * branches handled later still add theirs. Other node kinds are ignored.
	 */
	public static void splitEqualities(SqlExpr condition,
			NodeList<BinaryPredicate> joinEqualities,
			NodeList<BinaryPredicate> otherExpressions) {
		do
		{
			if (condition instanceof BinaryExpression) {
				// Aggregated predicate:
				BinaryExpression expr = (BinaryExpression)condition;
				if (expr.getOperator() != LogicOperator.And) {
					// Non-AND:
					joinEqualities.clear();
					break;
				}
				
				splitEqualities(
						expr.getLeft(), joinEqualities, otherExpressions);
				splitEqualities(
						expr.getRight(), joinEqualities, otherExpressions);
			}
			if (condition instanceof BinaryPredicate) {
				BinaryPredicate expr = (BinaryPredicate)condition;
				if (expr.getOperator() == CompareOp.EQUAL
						&& (expr.getLeft() instanceof ColumnRef)
						&& null != ((ColumnRef)expr.getLeft()).getTable()
						&& (expr.getRight() instanceof ColumnRef)
						&& null != ((ColumnRef)expr.getRight()).getTable()) {
					joinEqualities.add((BinaryPredicate)condition);
				} else {
					otherExpressions.add((BinaryPredicate)condition);
				}
			}
		}
		while (false);
	}
}
