/*
 * Rewrites subquery filters of the forms column IN (subquery) and EXISTS (subquery), plus their
 * negations under a semi join, into joins on the outer query's source path. visit walks join trees
 * down to each query node and then calls normalizeCondition. That method uses single-element
 * arrays as in-out slots for the source path, the filter, and the subquery's limit and offset. It
 * recurses through binary and NOT expressions, turns each handled subquery into a join clause, and
 * removes or rewrites the filter. resolveCondition and resolveJoin decide whether a semi join can
 * become an inner join, based on key columns looked up in the context.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;

final class SemiJoinNormalizer extends SqlVisitor {
   /**
    * The starting join kind for subqueries found by this instance, fixed by the phase.
    */
   private final JoinType joinType;

   /**
    * Gates which subquery forms are handled. IN forms need SemiAntiJoinIN or CriteriaWithSubQuery;
    * EXISTS forms need SemiAntiJoinEXISTS or CriteriaWithSubQuery.
    */
   private final Phase queryType;

   /**
    * Supplies the tree rewriters that requalify columns to a new path or alias.
    */
   private final PathRewriter rewriter;

   public SemiJoinNormalizer(Phase queryType, SqlVisitor parent, List<Exception> exceptions) {
      super(parent, exceptions);
      this.rewriter = new PathRewriter();
      // IN and EXISTS phases start as left semi joins; any other phase, such as
      // CriteriaWithSubQuery, starts as an inner join.
      if (queryType == Phase.SemiAntiJoinIN || queryType == Phase.SemiAntiJoinEXISTS) {
         this.joinType = JoinType.LEFT_SEMI;
      } else {
         this.joinType = JoinType.INNER;
      }

      this.queryType = queryType;
   }

   @Override
   public void visit(SqlNode node, Context context) throws Exception {
      // Anything that is not a query node is skipped, so a join node is only descended into when
      // it is also a query node.
      if (!(node instanceof InsertNode)) {
         return;
      }

      if (node instanceof JoinNode2) {
         this.visit(((JoinNode2)node).getLeft(), context);
         this.visit(((JoinNode2)node).getRight(), context);
      } else {
         // The node is first walked with a visit context bound to this visitor and the shared
         // error list, and only then is its own filter normalized.
         node.accept(new VisitContext(this, this.errors, context));
         SelectQuery t = (SelectQuery)node;
         NodeList columns = t.getColumns();
         ConditionExpr filter = (ConditionExpr) t.getFilter();
         // These single-element arrays are in-out slots. normalizeCondition may replace the source
         // path with one that carries a join clause, and may replace the filter with a rewritten
         // one or null. It fills aggs with the subquery's limit and then its offset.
         PropertyPath[] parents = new PropertyPath[]{t.getParent()};
         NodeList groupColumns = t.getTables();
         ConditionExpr[] filters = new ConditionExpr[]{filter};
         Expression[] aggs = new Expression[]{null, null};
         this.normalizeCondition(columns, parents, filters, this.joinType, aggs, context);
         PropertyPath parent = parents[0];
         ConditionExpr newFilter = filters[0];
         // Only a changed filter is requalified against the alias of the new source path; an
         // untouched filter keeps its original column references.
         if (newFilter != t.getFilter()) {
            newFilter = (ConditionExpr)ConditionUtil.rewriteTree(newFilter, null, this.rewriter.forPath(new PropertyPath(parent.getAlias())));
         }

         // The first table slot always receives the source path, joined or not, even when nothing
         // changed.
         groupColumns.set(0, parent);
         t.setTables(groupColumns);
         t.setFilter(newFilter);
         // The outer query's own limit and offset take precedence; the subquery's values fill in
         // only where the outer one has none.
         if (null == t.getLimit()) {
            t.setLimit(aggs[0]);
         }

         if (null == t.getOffset()) {
            t.setOffset(aggs[1]);
         }
      }

   }

   /**
    * Returns an inner join only when the current join is a left semi join and the key lookup on
    * each side yields exactly one key column, named like the column compared on that side. Every
    * other case keeps the current join.
    */
   private JoinType resolveJoin(PropertyPath leftKey, ColumnRef left, PropertyPath rightKey, ColumnRef right, Context context, JoinType currentJoin) {
      if(context == null)
         return currentJoin;
      if (currentJoin != JoinType.LEFT_SEMI) {
         return currentJoin;
      } else {
         // a semi join on single key columns on both sides can be turned into an inner join
         ArrayList leftFk = this.findTables(context, (String)null, leftKey.getTable(), leftKey.getName());
         // A null list means the lookup failed and an empty one means no key column was found;
         // both keep the semi join.
         if (leftFk != null && leftFk.size() == 1) {
            ArrayList rightFk = this.findTables(context, (String)null, rightKey.getTable(), rightKey.getName());
            if (rightFk != null && rightFk.size() == 1) {
               // Example: for t.id IN (SELECT s.id ...), where id is the sole key of both tables,
               // the result is an inner join. Comparing a non-key column keeps the semi join.
               return !OsUtils.namesEqual(left.getColumnName(), ((ColumnInfo3)leftFk.get(0)).getName()) || !OsUtils.namesEqual(right.getColumnName(), ((ColumnInfo3)rightFk.get(0)).getName()) ? currentJoin : JoinType.INNER;
            } else {
               return currentJoin;
            }
         } else {
            return currentJoin;
         }
      }
   }

   /**
    * Searches a join condition for a column-to-column predicate that allows an inner join. leftKey
    * is the outer path and rightKey the subquery path.
    */
   private JoinType resolveCondition(Expression condition, Context context, PropertyPath leftKey, PropertyPath rightKey, JoinType currentJoin) {
      if (condition instanceof BinaryPredicate) {
         BinaryPredicate res = (BinaryPredicate)condition;
         if (res.getLeft() instanceof ColumnRef && res.getRight() instanceof ColumnRef) {
            ColumnRef left = (ColumnRef)res.getLeft();
            ColumnRef right = (ColumnRef)res.getRight();
            ColumnRef leftFk;
            // An operand whose table alias equals the subquery alias is taken as the subquery
            // side.
            if (left.getTable() != null && OsUtils.namesEqual(left.getTable().getAlias(), rightKey.getAlias())) {
               // the left operand belongs to the subquery side, so swap the operands
               leftFk = right;
               right = left;
               left = leftFk;
            }

            return this.resolveJoin(leftKey, left, rightKey, right, context, currentJoin);
         } else {
            return currentJoin;
         }
      } else if (condition instanceof BinaryExpression) {
         Expression leftExpr = ((BinaryExpression)condition).getLeft();
         Expression rightExpr = ((BinaryExpression)condition).getRight();
         // Inner wins if either branch qualifies, so in a.id = b.id AND a.x = b.y the first
         // equality alone can decide it. Other expression shapes keep the current join.
         if (this.resolveCondition(leftExpr, context, leftKey, rightKey, currentJoin) == JoinType.INNER) {
            return JoinType.INNER;
         } else {
            return this.resolveCondition(rightExpr, context, leftKey, rightKey, currentJoin) == JoinType.INNER ? JoinType.INNER : currentJoin;
         }
      } else {
         return currentJoin;
      }
   }

   /**
    * Returns only the key columns among those the context reports for the table and column. Both
    * callers pass null as the project.
    */
   private ArrayList<ColumnInfo3> findTables(Context context, String project, String table, String column) {
      ArrayList refs = null;

      try {
         ColumnInfo3[] tables = context.lookupColumns(project, table, column);
         refs = new ArrayList();
         ColumnInfo3[] candidates = tables;
         int count = tables.length;

         for(int index = 0; index < count; ++index) {
            ColumnInfo3 t = candidates[index];
            if (t.isKey()) {
               refs.add(t);
            }
         }
      } catch (Exception e) {
         // lookup failures are ignored
      }

      return refs;
   }

   /**
    * Normalizes filters[0] in place, recursing through binary and NOT expressions. Handled
    * subqueries are moved into a join on parents[0], and args receives the limit and offset of an
    * IN subquery.
    */
   private void normalizeCondition(NodeList<ColumnNode> columns, PropertyPath[] parents, ConditionExpr[] filters, JoinType joinType, Expression[] args, Context context) throws Exception {
      ConditionExpr filter = filters[0];
      // Binary predicates take the IN path further down; every other filter is tested for EXISTS,
      // a binary expression or NOT.
      if (!(filter instanceof CastExpression) && !(filter instanceof BinaryPredicate)) {
         if (filter instanceof SubqueryNode && (this.queryType == Phase.SemiAntiJoinEXISTS || this.queryType == Phase.CriteriaWithSubQuery)) {
            SubqueryNode expr = (SubqueryNode)filter;
            InsertNode query = expr.getQuery();
            NodeList columnsToCheck = new NodeList();
            PropertyPath parent = parents[0];
            columnsToCheck.add(new PropertyPath(parent.getName(), parent.getAlias()));
            columnsToCheck.add(new PropertyPath(query.getParent().getName(), query.getParent().getAlias()));
            // The subquery filter must link the outer path and the subquery path in consecutive
            // pairs, as ConditionUtil checks.
            boolean isValidSubquery = ConditionUtil.checkConsecutivePairs(query.getFilter(), columnsToCheck);
            // A subquery that is grouped, has a non-plain source, has a select list flagged by
            // SelectAnalysis or has an unlinked filter cannot become a join, so normalization
            // fails with an error naming the statement.
            if (SelectAnalysis.anyMatches(query.getColumns()) || query.getGroupBy().size() != 0 || !query.getParent().isPlain() || !isValidSubquery) {
               throw ErrorFactory2.create("Normalization No Support Exception", "Normalization is not supported for the SQL statement '{0}'.", new Object[]{query.toString()});
            }

            parent = parents[0];
            joinType = this.resolveCondition(query.getFilter(), context, parent, query.getParent(), joinType);
            // The subquery filter becomes the join condition, so the outer filter slot is cleared.
            parents[0] = ConditionUtil.attachCondition(parent, query.getParent(), joinType, false, false, query.getFilter());
            filters[0] = null;
         } else if (filter instanceof BinaryExpression) {
            BinaryExpression expr = (BinaryExpression)filter;
            Expression left = expr.getLeft();
            ConditionExpr[] leftConditions = new ConditionExpr[]{(ConditionExpr)left};
            Expression right = expr.getRight();
            ConditionExpr[] rightConditions = new ConditionExpr[]{(ConditionExpr)right};
            // Both sides share the parents slot, so a second subquery joins onto the path already
            // extended by the first one.
            this.normalizeCondition(columns, parents, leftConditions, joinType, args, context);
            this.normalizeCondition(columns, parents, rightConditions, joinType, args, context);
            // The expression is rebuilt when a side changed and both remain. If one side vanished,
            // the survivor replaces the whole expression, so EXISTS (...) AND x > 1 becomes x > 1.
            // An unchanged expression is left as it is.
            if ((leftConditions[0] != left || rightConditions[0] != right) && (leftConditions[0] != null) == (rightConditions[0] != null)) {
               filters[0] = new BinaryExpression(leftConditions[0], expr.getOperator(), rightConditions[0]);
            } else if (leftConditions[0] != null && rightConditions[0] == null) {
               filters[0] = leftConditions[0];
            } else if (rightConditions[0] != null && leftConditions[0] == null) {
               filters[0] = rightConditions[0];
            }
         } else if (filter instanceof NotExpression && joinType == JoinType.LEFT_SEMI) {
            NotExpression expr = (NotExpression)filter;
            Expression predicate = expr.getOperand();
            if (predicate instanceof ConditionExpr) {
               ConditionExpr[] predicates = new ConditionExpr[]{(ConditionExpr)predicate};
               this.normalizeCondition(columns, parents, predicates, JoinType.LEFT_ANTI, args, context);
               // When the operand changed, the whole NOT is replaced by the result, which may be
               // null; otherwise the NOT stays in place.
               if (predicates[0] != predicate) {
                  filters[0] = predicates[0];
               }
            }
         }
      } else {
         PropertyPath left = parents[0];
         BinaryPredicate p = (BinaryPredicate)filter;
         // Only col IN (subquery) predicates in the IN or criteria phases are rewritten; other
         // binary predicates pass through untouched.
         if (p.getRight() instanceof InSubquery && (this.queryType == Phase.SemiAntiJoinIN || this.queryType == Phase.CriteriaWithSubQuery)) {
            InSubquery qtt = (InSubquery)p.getRight();
            InsertNode query = qtt.getQuery();
            // This needs an ungrouped subquery over a plain source with a column as its first
            // select item, a plain outer source, and a column on the left of IN. Otherwise the
            // statement is rejected.
            if (!SelectAnalysis.anyMatches(query.getColumns()) && query.getGroupBy().size() <= 0 && query.getParent().isPlain() && left.isPlain() && p.getLeft() instanceof ColumnRef && query.getColumns().get(0) instanceof ColumnRef) {
               String al = left.getAlias();
               String ar = query.getParent().getAlias();
               // keep the aliases of both sides apart
               if (al.equals(ar)) {
                  // Example: if both sides are aliased t, they become t1 and t2.
                  al = al + "1";
                  ar = ar + "2";
               }

               PropertyPath qtp = query.getParent();
               // The subquery path keeps its schema, table and name under the possibly renamed
               // alias. leftRef and right use the alias as both name and alias and serve only to
               // requalify columns.
               PropertyPath rp = new PropertyPath(qtp.getSchema(), qtp.getTable(), qtp.getName(), ar);
               PropertyPath leftRef = new PropertyPath(left.getSchema(), left.getTable(), al, al);
               PropertyPath right = new PropertyPath(rp.getSchema(), rp.getTable(), ar, ar);
               // The join condition equates the outer operand, requalified to the outer alias,
               // with the subquery's first select column, requalified to the subquery alias. It
               // keeps the original predicate's qualifier.
               BinaryPredicate rp1 = new BinaryPredicate((Expression)ConditionUtil.rewriteTree(p.getLeft(), p, this.rewriter.forPath(leftRef)), CompareOp.EQUAL, p.getQualifier(), (Expression)ConditionUtil.rewriteTree((Expression)query.getColumns().get(0), (Expression)null, this.rewriter.forPath(right)));
               // The join kind comes from resolveJoin using the original paths, not the renamed
               // ones.
               JoinType js = this.resolveJoin(left, (ColumnRef)p.getLeft(), qtp, (ColumnRef)query.getColumns().get(0), context, joinType);
               JoinClause jc = new JoinClause(js, rp, rp1);
               // The new outer path copies every property of the old one except its alias and its
               // join clause.
               parents[0] = new PropertyPath(left.getSchema(), left.getTable(), left.getName(), al, jc, left.getParent(), left.getQuery(), left.getContext(), left.getPolicy(), left.getLimit());
               // The subquery's own filter, requalified, replaces the IN predicate in the outer
               // filter slot.
               filters[0] = (ConditionExpr)ConditionUtil.rewriteTree(query.getFilter(), (Expression)null, this.rewriter.forPath(right));
               // Limit goes first and offset second, matching how visit reads this array.
               args[0] = query.getLimit();
               args[1] = query.getOffset();

               ColumnNode newColumn;
               // Outer select columns are requalified to the outer alias so they still resolve
               // after a rename; only changed entries are written back.
               for(int i = 0; i < columns.size(); ++i) {
                  ColumnNode column = columns.get(i);
                  newColumn = (ColumnNode)ConditionUtil.rewriteTree(column, (Expression)null, this.rewriter.forPath(leftRef));
                  if (newColumn != column) {
                     columns.set(i, newColumn);
                  }
               }
            } else {
               throw ErrorFactory2.create("Normalization No Support Exception", "Normalization is not supported for the SQL statement '{0}'.", new Object[]{query.toString()});
            }
         }
      }

   }
}
