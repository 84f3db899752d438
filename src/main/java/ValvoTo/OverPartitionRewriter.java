package ValvoTo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rewrites queries with the over() function as described by the query.
 * We provide the following statement:
 * <p/>
 * SELECT [+], ${FunctionOperation}(${FunctionArgument}) OVER (PARTITION BY ${PartitionBy})
 * FROM x
 */
class OverPartitionRewriter extends PlanRewriter {
    public OverPartitionRewriter(PreparedHandle cmd, CatalogProvider catalog) {
        super(cmd, catalog);
    }

    @Override
    protected Plan rewrite(PreparedHandle root) throws Exception {

        // Only plain select statements are rewritten.
        Plan q = root.getContext().getStatement().getPlan();
        // Only SelectStatement2 plans are rewritten. Returning null means this rewriter leaves the
        // query alone.
        if (!(q instanceof SelectStatement2))
            return null;

        NodeList it = q.getColumns();
        java.util.List<FunctionCall> ex = null;
        // This gathers every select column that carries an OVER clause. If even one of them is not
        // an aggregate, the whole rewrite is abandoned.
        for (Iterator<ColumnNode> i = it.iterator(); i.hasNext(); ) {
            ColumnNode ex2 = i.next();
            if (ex2 instanceof FunctionCall) {
                FunctionCall f = (FunctionCall) ex2;
                if (f.getOverClause() == null)
                    continue;
                if (ex == null)
                    ex = new ArrayList<>();
                if (!ColumnResolver2.isAggregateFunction(f.getName()))
                    return null;
                ex.add(f);
                continue;
            }
        }

        // ex is created only when an OVER column is found, so null here means the query has no
        // window functions.
        if (ex == null)
            return null;

        NodeList gb = q.getGroupBy();
        // Combining GROUP BY with OVER is an error, not a skipped rewrite.
        if (gb != null && gb.size() > 0)
            throw new Exception("Cannot use GROUP BY in a query containing OVER clause.");

        SelectStatement2 stmt = (SelectStatement2) q.clone();
        NodeList stmtCols = stmt.getColumns();

        // Now for each of the original statements, return a sub query.
        java.util.List<TableRef> tables = new ArrayList<TableRef>();
        java.util.List<AbstractRowProcessor> conditions = new ArrayList<AbstractRowProcessor>();
        for (Iterator<FunctionCall> funcs = ex.iterator(); funcs.hasNext(); ) {
            FunctionCall func = funcs.next();
            over ov = func.getOverClause();
            NodeList partition = ov.getPartitionBy();
            NodeList order = ov.getOrderBy();
            // Only a bare PARTITION BY is handled. An ORDER BY or a frame inside OVER leaves the
            // query unrewritten.
            if (order != null && order.size() > 0)
                return null;
            if (ov.getFrame() != null)
                return null;

            // Determine the query we are going to use on the sub query.
            String name = func.getAlias();
            String alias = Identifiers.sanitize(func.getName()) + "_partition";
            FunctionCall func2 = new FunctionCall(func.getName(), name, func.getParameters());
            NodeList cols = new NodeList();
            cols.add(func2);

            // Each partition subquery is a copy of the query with only the aggregate selected,
            // grouped by the partition columns and with ordering cleared. For example, SUM(x) OVER
            // (PARTITION BY a) becomes SELECT SUM(x) ... GROUP BY a.
            SelectStatement2 partitionQuery = (SelectStatement2) q.clone();
            partitionQuery.setColumns(cols);
            partitionQuery.setGroupBy(partition, false);
            partitionQuery.setOrderBy(new NodeList<OrderItem>());

            // Create the partition reference.
            TableRef partitionRef = new TableRef(partitionQuery, alias, alias);
            // The match is by identity. The replacement relies on stmtCols keeping the same
            // positions as the original column list.
            for (int i = 0; i < it.size(); i++) {
                if (it.get(i) == func) {
                    ColumnRef f2 = new ColumnRef(partitionRef, name);
                    stmtCols.remove(i);
                    stmtCols.add(i, f2);
                    break;
                }
            }

            // Lastly, create the join.
            java.util.List<BinaryPredicate> wheres = new ArrayList<BinaryPredicate>();
            // Every partition expression must be a plain column, or the rewrite is abandoned. Each
            // one is joined to the subquery column that has the same alias.
            for (Iterator<Expression> i = partition.iterator(); i.hasNext(); ) {
                Expression expr = i.next();
                if (!(expr instanceof ColumnNode))
                    return null;
                ColumnNode ref = (ColumnNode) expr.clone();
                cols.add((ColumnNode) expr.clone());
                wheres.add(new BinaryPredicate(ref, CompareOp.EQUAL, new ColumnRef(partitionRef, ref.getAlias())));
            }

            // Create the clause.
            AbstractRowProcessor where = null;
            // With no partition columns, where stays null and the join has no condition.
            if (wheres.size() > 0) {
                where = wheres.get(0);
                for (int i = 1; i < wheres.size(); i++)
                    where = new BinaryExpression(where, LogicOperator.And, wheres.get(i));
            }

            tables.add(partitionRef);
            conditions.add(where);
        }

        JoinInfo ji = null;
        // Going backwards makes each JoinInfo wrap the one built for the later table, so
        // tables.get(0) ends up in the final ji.
        for (int i = tables.size() - 1; i >= 0; i--) {

            // Join the table with the existing columns.
            TableRef tbl = TableJoins.attach(tables.get(i), ji);

            // Generate the JoinInfo.
            AbstractRowProcessor where = conditions.get(i);
            ji = new JoinInfo(JoinType.INNER, tbl, where);
        }

        // Now we have to re-join in reverse order for the columns, starting
        // with the last one.
        java.util.List<PropertyPath> refs = stmt.getSelectedColumns();
        boolean isFirst = refs.size() == 1;
        // Each table takes its join type and condition from the previous table's handler. If a
        // handler is missing, the rewrite is abandoned.
        for (int i = refs.size() - 1; i >= 1; i--) {

            // Join this table.
            TableRef tbl = TableJoins.attach(refs.get(i), ji);

            // Inherit the join info from the previous entry so we keep the
            // correct order.
            JoinClause minfo = refs.get(i - 1).getHandler();
            if (minfo == null)
                return null;
            ji = new JoinInfo(minfo.getType(), tbl, minfo.getCondition());
        }

        // Now add the final table at the end of the chain.
        TableRef t2 = TableJoins.attach(refs.get(0), ji);
        stmt.setColumns(stmtCols);
        stmt.setFrom(t2);

        // With a single table the resulting table chain is set as the source.
        if (isFirst) {
            setSourceTable(t2);
        }

        return stmt;

    }
}
