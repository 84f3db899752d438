package ValvoTo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Walks a statement for a SqlVisitor and runs the visitor on each query nested in it: derived
 * tables, subqueries of the select list and of conditions, the branches of a UNION. The first node
 * the walk reports is the statement itself and is left to the caller. Each nested query is handed
 * over once; the visitor deals with the queries inside it. Errors go to the shared list when there
 * is one.
 */
class VisitContext implements QueryVisitor {

    protected final SqlVisitor visitor;
    protected final List<Exception> errors;
    protected final Context context;
    private SqlNode root;
    private final Set<Object> done = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    public VisitContext(SqlVisitor visitor, List<Exception> errors, Context context) {
        this.visitor = visitor;
        this.errors = errors;
        this.context = context;
    }

    @Override
    public void visitNode(SqlNode node) throws SqlException {
        if (root == null) {
            root = node;
            return;
        }
        if (node == null || node == root || !done.add(node)) return;
        try {
            run(node);
        } catch (Exception e) {
            if (errors == null) throw e instanceof SqlException ? (SqlException) e : new SqlException("VisitContext", OsUtils.getErrorMessage(e));
            errors.add(e);
        }
        // the queries inside were the visitor's to handle
        try {
            node.accept(new QueryVisitor() {
                public void visitNode(SqlNode n) { done.add(n); }
                public void visitExpr(PropertyPath p) { if (p != null && p.hasQuery()) done.add(p.getQuery()); }
                public void visitSource(ColumnNode c) { }
                public void visitClause(AbstractRowProcessor c) { if (c instanceof SubqueryNode) done.add(((SubqueryNode) c).getQuery()); }
            });
        } catch (Exception e) {
            throw e instanceof SqlException ? (SqlException) e : new SqlException("VisitContext", OsUtils.getErrorMessage(e));
        }
    }

    /** Runs the visitor on a nested query. */
    protected void run(SqlNode node) throws Exception {
        visitor.visit(node, context);
    }

    /** A source: its nested query, its nested join and the tables and conditions of its join chain. */
    @Override
    public void visitExpr(PropertyPath source) throws SqlException {
        if (source == null) return;
        if (source.hasQuery()) visitNode(source.getQuery());
        if (source.hasParent()) visitExpr(source.getParent());
        JoinClause j = source.getHandler();
        if (j != null) {
            visitExpr(j.getTable());
            if (j.getCondition() != null) {
                try {
                    j.getCondition().handle(this);
                } catch (Exception e) {
                    throw e instanceof SqlException ? (SqlException) e : new SqlException("VisitContext", OsUtils.getErrorMessage(e));
                }
            }
        }
    }

    @Override
    public void visitSource(ColumnNode column) {
    }

    @Override
    public void visitClause(AbstractRowProcessor condition) throws SqlException {
        if (condition instanceof SubqueryNode) visitNode(((SubqueryNode) condition).getQuery());
    }
}
