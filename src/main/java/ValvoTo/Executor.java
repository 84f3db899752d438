package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in the engine what needs no table: the select items of a query that do not depend on a
 * row are folded to their values. A query without FROM gives its one row of values, and a column
 * reference in it is an unknown column, as on the server. A query with tables gives no rows here;
 * its rows come from the provider.
 */
final class Executor {

    public DataSet execute(BatchQuery query) throws Exception {
        SqlNode node = query.getNode();
        if (!(node instanceof InsertNode)) {
            throw new SqlException("Executor", "Only queries can be run in the engine: " + query.getSql());
        }
        InsertNode q = (InsertNode) node;
        boolean noTable = q.getParent() == null;
        Object[] row = new Object[q.getColumns().size()];
        for (int i = 0; i < row.length; i++) {
            ColumnNode c = q.getColumns().get(i);
            Expression e = c instanceof ExpressionColumn && c.hasExpression() ? (Expression) c.getExpression() : c;
            ExpressionEvaluator ev = new ExpressionEvaluator();
            ev.setExpression(e);
            Expression v = ev.evaluate();
            ConstantValue cv = v.getConstantValue();
            if (cv != null) {
                row[i] = cv.getValue();
            } else if (noTable) {
                String name = c.getName() == null ? String.valueOf(c) : c.getName();
                throw new SqlException("Executor", "Unknown column '" + name + "' in 'field list'");
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        if (noTable) rows.add(row);
        return new MetadataResult(null, q, rows);
    }
}
