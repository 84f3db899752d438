/*
 * Rewrites DISTINCT selects into GROUP BY form for statements that have a parent. Join nodes are
 * split and each side is rewritten. Other nodes are first passed to a VisitContext on this
 * visitor, then cast to SelectStatement2. Depending on SelectAnalysis.anyMatches, the DISTINCT is
 * handled one of two ways. Either the original select moves into a subquery that is grouped from
 * outside, or it becomes a group-by over the statement's own selected columns.
 */
package ValvoTo;

import java.util.List;

final class SelectRewriter extends SqlVisitor {
    public SelectRewriter(SqlVisitor sqlvisitor, List<Exception> list) {
        super(sqlvisitor, list);
    }

    @Override
    public void visit(SqlNode sqlnode, Context context) throws Exception {
        if (sqlnode instanceof JoinNode2) {
            visit(((JoinNode2) sqlnode).getLeft(), context);
            visit(((JoinNode2) sqlnode).getRight(), context);
            return;
        }
        sqlnode.accept(new VisitContext(this, errors, context));
        SelectStatement2 selectstatement = (SelectStatement2) sqlnode;
        // A statement with no parent keeps its DISTINCT; the subquery case below also needs the
        // parent's alias.
        if (selectstatement.getParent() == null)
            return;
        // For a DISTINCT select whose columns match SelectAnalysis.anyMatches, the original select
        // becomes an inner subquery. This statement then groups by the column names over that
        // subquery, and keeps the limit and offset, so they count distinct rows.
        if (selectstatement.isDistinct() && SelectAnalysis.anyMatches(selectstatement.getColumns())) {
            NodeList outerColumns = new NodeList<>();
            NodeList innerColumns = new NodeList<>();
            for (ColumnNode column : selectstatement.getColumns()) {
                innerColumns.add(column);
                outerColumns.add(new ExpressionColumn(column.getName()));
            }
            NodeList groupColumns = new NodeList<>();
            // The group-by list holds the same ExpressionColumn objects as the outer select list,
            // so each outer column groups by its own name.
            for (ColumnNode column : (NodeList<ColumnNode>) outerColumns) {
                groupColumns.add(column);
            }
            // The inner statement carries the original where, having, order-by, group-by,
            // constraints and parent, without DISTINCT. The outer filter is cleared below, so the
            // condition is not kept on both levels.
            SelectStatement2 innerStatement = new SelectStatement2(innerColumns, selectstatement.getWhereCondition(),
                    selectstatement.getHaving(), selectstatement.getOrderBy(), selectstatement.getGroupBy(), selectstatement.isGroupByAll(),
                    selectstatement.getParent(), selectstatement.getConstraints(), false, null,
                    null, selectstatement.isSensitive(), selectstatement.getDatabase());
            // The subquery is wrapped in a path that reuses the old parent's alias.
            PropertyPath propertypath = new PropertyPath(innerStatement, selectstatement.getParent().getAlias());
            selectstatement.setColumns(outerColumns);
            selectstatement.setGroupBy(groupColumns, selectstatement.isGroupByAll());
            selectstatement.setParent(propertypath);
            selectstatement.setDistinct(false);
            selectstatement.setFilter((ConditionExpr) null);
        } else if (selectstatement.isDistinct() && 0 == selectstatement.getGroupBy().size()) {
            NodeList groupColumns = selectstatement.getGroupBy();
            for (ColumnNode column : selectstatement.getColumns()) {
                if (column.isExpression()) {
                    groupColumns.add(new ExpressionColumn(column.getName()));
                    continue;
                }
                groupColumns.add(column);
            }
            selectstatement.setDistinct(false);
            selectstatement.setGroupBy(groupColumns, selectstatement.isGroupByAll());
        }
    }
}
