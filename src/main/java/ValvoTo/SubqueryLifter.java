/*
 * Finds subqueries and pair expressions inside conditions, selected columns and values, hands each
 * such expression to an ExpressionEvaluator and puts the evaluated result in its place. The two
 * containsSubqueryOrAggregate overloads do the detection, and liftNestedSubqueries rebuilds a
 * condition part by part. rewriteTableRef runs a fresh SubqueryLifter on nested queries and
 * rebuilds a TableRef only when something under it changed. rewriteFunction also moves NEGATE out
 * of an aggregate, for example MIN(NEGATE(x)) becomes NEGATE(MAX(x)).
 */
package ValvoTo;

import java.util.Iterator;

/**
 * Subquery lifting wherein we can query subqueries in relations.
 */
class SubqueryLifter extends QueryRewriter {

    /**
     * Returns true for a WrappedExpression or PairExpression. For a FunctionCall it searches the
     * arguments depth first and stops at the first hit. An AbstractRowProcessor goes to the
     * condition overload, and any other type yields false.
     */
    private static boolean containsSubqueryOrAggregate(Expression e) {
        boolean res = false;
        if (e instanceof WrappedExpression) {
            res = true;
        } else if (e instanceof PairExpression) {
            res = true;
        } else if (e instanceof FunctionCall) {
            FunctionCall f = (FunctionCall) e;
            Iterator<Expression> it = f.getParameters().iterator();
            while (it.hasNext()) {
                Expression e2 = it.next();
                // A null argument is skipped, so an absent parameter neither throws nor counts as
                // a match.
                if (e2 == null)
                    continue;
                res = containsSubqueryOrAggregate(e2);
                if (res == true)
                    break;
            }
        } else if (e instanceof AbstractRowProcessor) {
            // The cast picks the condition overload at compile time; without it the call would
            // recurse into this same method forever.
            res = containsSubqueryOrAggregate((AbstractRowProcessor) e);
        }
        return res;
    }

    /**
     * Only BinaryPredicate and BinaryExpression are inspected, and any other condition returns
     * false. A BinaryExpression side is tested only as a nested condition or as a FunctionCall.
     */
    private static boolean containsSubqueryOrAggregate(AbstractRowProcessor where) {
        boolean res = false;
        if (where instanceof BinaryPredicate) {
            BinaryPredicate pred = (BinaryPredicate) where;
            Expression e1 = pred.getLeft();
            Expression e2 = pred.getRight();
            if (containsSubqueryOrAggregate(e1) || containsSubqueryOrAggregate(e2))
                res = true;
        } else if (where instanceof BinaryExpression) {
            BinaryExpression pred = (BinaryExpression) where;
            if (pred.getLeft() instanceof AbstractRowProcessor)
                res = containsSubqueryOrAggregate(pred.getLeft());
            if (res == false && (Expression) pred.getLeft() instanceof FunctionCall)
                res = containsSubqueryOrAggregate((Expression) pred.getLeft());
            if (res == false && pred.getRight() instanceof AbstractRowProcessor)
                res = containsSubqueryOrAggregate(pred.getRight());
            if (res == false && (Expression) pred.getRight() instanceof FunctionCall)
                res = containsSubqueryOrAggregate((Expression) pred.getRight());
        }
        return res;
    }

    /**
     * Rewrites a single condition in a table.
     */
    private static AbstractRowProcessor liftNestedSubqueries(AbstractRowProcessor where) throws Exception {
        // Condition types other than the two handled below come back as the same object.
        AbstractRowProcessor res = where;
        if (where instanceof BinaryPredicate) {
            BinaryPredicate pred = (BinaryPredicate) where;
            Expression e1 = pred.getLeft();
            // Each side is evaluated on its own, so a plain column on the other side stays as
            // written.
            if (containsSubqueryOrAggregate(e1)) {
                ExpressionEvaluator ap = new ExpressionEvaluator();
                ap.setExpression(e1);
                e1 = ap.evaluate();
            }
            Expression e2 = pred.getRight();
            if (containsSubqueryOrAggregate(e2)) {
                ExpressionEvaluator ap = new ExpressionEvaluator();
                ap.setExpression(e2);
                e2 = ap.evaluate();
            }
            // The predicate is always rebuilt with the original operator, quantifier and modifier,
            // so the result is a new object even if neither side changed.
            res = new BinaryPredicate(e1, pred.getOperator(), pred.getQuantifier(), e2, pred.getModifier());
        } else if (where instanceof BinaryExpression) {
            BinaryExpression pred = (BinaryExpression) where;
            Expression e1 = pred.getLeft();
            // Only sides that match recurse. In (a = subquery) AND (b = 1), only the left
            // predicate is rebuilt and the right object is reused.
            if (e1 instanceof AbstractRowProcessor && containsSubqueryOrAggregate((AbstractRowProcessor) e1))
                e1 = liftNestedSubqueries((AbstractRowProcessor) e1);
            Expression e2 = pred.getRight();
            if (e2 instanceof AbstractRowProcessor && containsSubqueryOrAggregate((AbstractRowProcessor) e2))
                e2 = liftNestedSubqueries((AbstractRowProcessor) e2);
            res = new BinaryExpression((AbstractRowProcessor) e1, pred.getOperator(), (AbstractRowProcessor) e2);
        }
        return res;
    }

    @Override
    protected AbstractRowProcessor rewriteCondition(AbstractRowProcessor where) throws Exception {
        // A matching condition is lifted here and is not passed to the base rewrite.
        if (containsSubqueryOrAggregate(where))
            return liftNestedSubqueries(where);
        return super.rewriteCondition(where);
    }

    @Override
    protected TableRef rewriteTableRef(TableRef ref) throws Exception {
        InsertNode q = ref.getQuery();
        TableRef parent = TableRef.of(ref.getParent());
        JoinInfo join = JoinInfo.of(ref.getHandler());

        // Nested queries get their own lifter, and changed takes the boolean from rewriteRoot. The
        // same q object is passed into any rebuilt TableRef below.
        boolean changed = false;
        if (q != null) {
            SubqueryLifter rw = new SubqueryLifter();
            changed = rw.rewriteRoot(new BatchQuery(q));
        }

        // Change is detected by reference, so a recursive rewrite that returns the same object
        // counts as unchanged.
        if (parent != null) {
            TableRef parent2 = rewriteTableRef(parent);
            if (parent2 != parent) {
                parent = parent2;
                changed = true;
            }
        }

        if (join != null) {
            TableRef tref2 = rewriteTableRef(join.getTableRef());
            AbstractRowProcessor where = rewriteCondition(join.getCondition());
            if (tref2 != join.getTableRef() || where != join.getCondition()) {
                join = new JoinInfo(join.getType(), tref2, where, join.getUsing(), join.getHint());
                changed = true;
            }
        }

        // An unchanged ref is returned as the same object; otherwise the new TableRef copies every
        // other attribute from the old one.
        if (changed == true) {
            ref = new TableRef(
                    ref.getSchema(),
                    ref.getTable(),
                    ref.getName(),
                    ref.getAlias(),
                    join,
                    parent,
                    q,
                    ref.getContext(),
                    ref.getPolicy(),
                    ref.getLimit());
        }

        return ref;
    }

    @Override
    protected ColumnNode rewriteFunction(ColumnNode ref) throws Exception {
        if (containsSubqueryOrAggregate(ref)) {
            ExpressionEvaluator ap = new ExpressionEvaluator();
            ap.setExpression(ref);
            return (ColumnNode) ap.evaluate();
        }
        // The evaluated inner expression is wrapped in a new ColumnRef that keeps the column's
        // name.
        if (ref.getExpression() != null && containsSubqueryOrAggregate((Expression) ref.getExpression())) {
            ExpressionEvaluator ap = new ExpressionEvaluator();
            ap.setExpression((Expression) ref.getExpression());
            return new ColumnRef(ref.getName(), ap.evaluate());
        }
        if (SelectAnalysis.containsAggregate(ref)) {
            FunctionCall f1 = (FunctionCall) ref;
            if (1 == f1.getParameters().size() &&
                    (f1.getParameters().get(0) instanceof FunctionCall)) {

                // We know the next function was a function, so we can safely
                // cast it.
                FunctionCall f2 = (FunctionCall) f1.getParameters().get(0);
                // Because the smallest negated value is the negation of the largest, MIN and MAX
                // swap as NEGATE moves out. For x of 1 and 5, MIN(-x) is -5, and so is -(MAX(x)).
                // Other aggregates keep their name, so SUM(NEGATE(x)) becomes NEGATE(SUM(x)).
                if (OsUtils.equalsIgnoreCase("NEGATE", f2.getName())) {
                    // We rewrite this and move the negation from the inside to the outside.
                    Expression arg = f2.getParameters().get(0);
                    if (OsUtils.equalsIgnoreCase("MIN", f1.getName())) {
                        f1 = new FunctionCall("MAX", f1.getAlias(), f1.getParameters());
                        f1.getParameters().set(0, arg);
                    } else if (OsUtils.equalsIgnoreCase("MAX", f1.getName())) {
                        f1 = new FunctionCall("MIN", f1.getAlias(), f1.getParameters());
                        f1.getParameters().set(0, arg);
                    } else {
                        f1.getParameters().set(0, arg);
                    }
                    // NEGATE's argument list now holds the aggregate, and the outer call takes the
                    // aggregate's alias, so the output column keeps its name.
                    f2.getParameters().set(0, f1);
                    return new FunctionCall("NEGATE", f1.getAlias(), f2.getParameters());
                }
                // Only aggregates whose single argument is a function other than NEGATE reach the
                // base rewrite. Every other node comes back unchanged below.
                return super.rewriteFunction(ref);
            }
        }
        return ref;
    }

    @Override
    protected Expression rewriteValue(Expression ref) throws Exception {
        // A value that contains a match is replaced by its evaluated result; any other value goes
        // to the base rewrite.
        if (containsSubqueryOrAggregate(ref)) {
            ExpressionEvaluator ap = new ExpressionEvaluator();
            ap.setExpression(ref);
            return ap.evaluate();
        }
        return super.rewriteValue(ref);
    }

}
