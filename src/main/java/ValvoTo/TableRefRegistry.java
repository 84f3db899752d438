package ValvoTo;

import java.util.ArrayList;

/**
 * The table aliases of the selects a rewriter has worked on. As a rewriteTree callback it
 * requalifies column references that name one of these tables, however qualified (db.t.col or
 * t.col), by the registered alias alone.
 */
final class TableRefRegistry implements ExpressionVisitor {

    private final ArrayList<TableRef> refs = new ArrayList<TableRef>();

    public void add(TableRef ref) {
        if (ref != null && ref.getAlias() != null) refs.add(ref);
    }

    private TableRef find(PropertyPath t) {
        if (t == null) return null;
        String q = t.getAlias() != null ? t.getAlias() : t.getName();
        for (TableRef r : refs) {
            if (OsUtils.namesEqual(q, r.getAlias())) return r;
        }
        return null;
    }

    @Override
    public boolean accept(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return true;
        if (!(e instanceof ExpressionColumn) || ((ExpressionColumn) e).hasExpression()) return false;
        PropertyPath t = ((ExpressionColumn) e).getTable();
        TableRef r = find(t);
        return r != null && t != r && (t.getTable() != null || t.getSchema() != null || !OsUtils.namesEqual(t.getName(), r.getName()));
    }

    @Override
    public Expression rewrite(Expression e, Expression parent) {
        if (ExpressionVisitor.isComputed(e)) return ExpressionVisitor.intoValue(this, e);
        ExpressionColumn c = (ExpressionColumn) e;
        return new ExpressionColumn(find(c.getTable()), c.getName(), c.getAlias());
    }
}
