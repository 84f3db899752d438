/*
 * Rewrites SELECT statements whose joins are all INNER. Join conditions that ConditionUtil does
 * not deem joinable are moved out of the join clauses and into the filter, and the select columns
 * are rewritten against the registered table references. Compound statements are handled by
 * recursing into both sides. The tableRefs registry is a field, so entries accumulate across every
 * statement this instance rewrites.
 */
package ValvoTo;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class JoinRewriteVisitor extends SqlVisitor {
  private TableRefRegistry tableRefs = new TableRefRegistry();

  public JoinRewriteVisitor(SqlVisitor next, List<Exception> errorList) {
    super(next, errorList);
  }

  @Override
  public void rewrite(SqlNode node, MetadataProvider provider) throws Exception {
    // Nodes that are not plans are left untouched, which also ends the recursion for compound
    // operands that are not plans.
    if (!(node instanceof Plan)) {
      return;
    }
    if (node instanceof CompoundStatement) {
      rewrite(((CompoundStatement) node).getLeft(), provider);
      rewrite(((CompoundStatement) node).getRight(), provider);
    } else {
      // Any plan other than a compound statement is assumed to be a SelectStatement2, and any
      // other plan type would fail this cast.
      SelectStatement2 select = (SelectStatement2) node;

      // Column resolution runs first, chained to this visitor and reporting into the same error
      // list, before the columns and filter are read.
      select.accept(new ColumnVisitor(this, errors, provider));

      NodeList columns = select.getColumns();
      ConditionExpr filter = (ConditionExpr) select.getFilter();

      TableRef from = TableRef.of(select.getParent());

      // only chains of INNER joins are rewritten
      NodeList joins = select.getJoins();
      // A single non-INNER join anywhere in the chain leaves this select unchanged.
      boolean allInnerJoins = true;
      if (joins != null) {
        Iterator iterator = joins.iterator();
        while (iterator.hasNext()) {
          JoinClause joinClause = (JoinClause) iterator.next();
          if (JoinType.INNER != joinClause.getType()) {
            allInnerJoins = false;
            break;
          }
        }
      }
      if (!allInnerJoins) {
        return;
      }

      // The rewrite is also skipped when SelectAnalysis.hasSafeJoin is true for the root table's
      // join clause.
      if (SelectAnalysis.hasSafeJoin(from.getHandler())) {
        return;
      }

      // These one-element arrays act as out-parameters: pushDownConditions replaces element 0 of
      // each with the rebuilt root table and the combined filter.
      TableRef[] tableRefArray = new TableRef[] { from };
      ConditionExpr[] filterArray = new ConditionExpr[] { filter };

      // move non-joinable join conditions into the filter
      pushDownConditions(tableRefArray, filterArray);

      TableRef temp = new TableRef(from.getAlias());
      tableRefs.add(temp);

      // rewrite each column in the select list against the registered table references
      for (int i = 0; i < columns.size(); i++) {
        ColumnNode column = (ColumnNode) columns.get(i);
        ColumnNode fixed = (ColumnNode) ConditionUtil.rewriteTree(column, null, tableRefs);
        if (fixed != column) {
          columns.set(i, fixed);
        }
      }

      select.setColumns(columns);
      select.setFilter(filterArray[0]);
      select.setParent(tableRefArray[0]);
    }
  }

  // updates tableRef and condition with the conditions taken out of the join
  // clauses. Condition param can be null if no filter specified
  private static void pushDownConditions(TableRef[] tableRef, ConditionExpr[] condition)
      throws Exception {
    // preserve filter for joins
    TableRef rootRef = tableRef[0];
    TableRef currentRef = rootRef;
    // The caller's filter is held aside and condition[0] is cleared, so splitConditions collects
    // only the extracted predicates; the original filter is put back in front at the end.
    ConditionExpr rootFilter = condition[0];
    condition[0] = null;
    Vector tables = new Vector();
    JoinClause joinClause = currentRef.getHandler();
    // Walks the chain from root to leaf through each join clause's target and copies every table
    // that has a join. The last target has no join clause, so it is not copied and stays the
    // original object.
    while (joinClause != null) {
      ConditionExpr filterPart = (ConditionExpr) joinClause.getCondition();
      // Joinable parts stay in a new JoinClause, whose condition is null if nothing joinable
      // remains, and the rest is appended to condition[0].
      if (!ConditionUtil.isJoinable(filterPart)) {
        ConditionExpr[] filterPartArray = new ConditionExpr[] { filterPart };
        splitConditions(filterPartArray, condition);
        joinClause =
            new JoinClause(joinClause.getType(), joinClause.getTarget(), filterPartArray[0],
                joinClause.getUsing(), joinClause.getOptions());
      }
      tables.add(new TableRef(currentRef.getSchema(), currentRef.getTable(), currentRef.getName(),
          currentRef.getAlias(), joinClause, currentRef.getParent(), currentRef.getQuery(),
          currentRef.getContext(), currentRef.getPolicy(), currentRef.getLimit()));
      currentRef = TableRef.of(joinClause.getTarget());
      joinClause = currentRef.getHandler();
    }
    if (tables.size() > 0) {
      TableRef firstTable = (TableRef) tables.get(0);
      rootRef = firstTable;
      int index = tables.size() - 1;
      // Relinks the copies from the leaf back, rebuilding each parent with a join that targets its
      // rebuilt child. For A join B join C, tables holds A' and B', and A' is rebuilt to target B'
      // and becomes the root. With no joins, the original root is kept.
      while (index >= 1) {
        TableRef child = (TableRef) tables.get(index);
        TableRef parent = (TableRef) tables.get(index - 1);
        JoinClause parentJoin = parent.getHandler();
        rootRef =
            new TableRef(parent.getSchema(), parent.getTable(), parent.getName(), parent.getAlias(),
                new JoinClause(parentJoin.getType(), child, parentJoin.getCondition(),
                    parentJoin.getUsing(), parentJoin.getOptions()), parent.getParent(),
                parent.getQuery(), parent.getContext(), parent.getPolicy(), parent.getLimit());
        tables.set(index - 1, rootRef);
        index--;
      }
    }
    tableRef[0] = rootRef;

    // combine the original filter with the extracted conditions
    if (rootFilter != null) {
      // With filter F and extracted X the result is F And X; with no filter, X alone remains and
      // may be null.
      if (condition[0] != null) {
        condition[0] = new BinaryExpression(rootFilter, LogicOperator.And, condition[0]);
      } else {
        condition[0] = rootFilter;
      }
    }
  }

  // moves the non-joinable parts of the condition into the remainder condition
  private static void splitConditions(ConditionExpr[] condition, ConditionExpr[] remainder)
      throws Exception {
    ConditionExpr conditionPart = condition[0];
    ConditionExpr remainderPart = remainder[0];
    // Only operands that are not joinable are recursed into, and the operator is kept for whatever
    // operands remain.
    if (conditionPart instanceof BinaryExpression) {
      BinaryExpression binary = (BinaryExpression) condition[0];

      // handle left operand
      ConditionExpr left = (ConditionExpr) binary.getLeft();
      ConditionExpr[] leftArray = new ConditionExpr[] { left };
      boolean updated = false;
      if (!ConditionUtil.isJoinable(left)) {
        splitConditions(leftArray, remainder);
        updated = true;
      }

      // handle right operand
      ConditionExpr right = (ConditionExpr) binary.getRight();
      ConditionExpr[] rightArray = new ConditionExpr[] { right };
      if (!ConditionUtil.isJoinable(right)) {
        splitConditions(rightArray, remainder);
        updated = true;
      }

      // check if expression was updated
      if (updated) {
        // For example, a joinable left operand and a non-joinable right predicate P leave only the
        // left operand here, with P added to the remainder. If both operands move, the condition
        // becomes null.
        if (leftArray[0] != null && rightArray[0] != null) {
          conditionPart = new BinaryExpression(leftArray[0], binary.getOperator(), rightArray[0]);
          remainderPart = remainder[0];
        } else if (leftArray[0] != null) {
          conditionPart = leftArray[0];
          remainderPart = remainder[0];
        } else if (rightArray[0] != null) {
          conditionPart = rightArray[0];
          remainderPart = remainder[0];
        } else {
          conditionPart = null;
          remainderPart = remainder[0];
        }
      }

    } else if (conditionPart instanceof BinaryPredicate) {
      // A non-joinable predicate moves whole: the condition becomes null and the predicate is
      // ANDed after any existing remainder. Other expression types pass through unchanged.
      if (!ConditionUtil.isJoinable((BinaryPredicate) conditionPart)) {
        conditionPart = null;
        if (remainderPart != null) {
          remainderPart =
              new BinaryExpression(remainder[0], LogicOperator.And, (BinaryPredicate) condition[0]);
        } else {
          remainderPart = condition[0];
        }
      }
    }
    condition[0] = conditionPart;
    remainder[0] = remainderPart;
  }
}
