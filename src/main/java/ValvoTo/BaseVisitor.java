package ValvoTo;

import java.util.ArrayList;
import java.util.List;

/**
 * One normalization pass over a statement: visit walks the statement's queries, nested ones
 * included, and applies the pass to each query it accepts. By default a query is accepted when the
 * pass's phase concerns it (isSupported), and applying it calls visitNode.
 */
abstract class BaseVisitor {

    protected final Phase phase;
    protected final Context context;

    protected BaseVisitor(Phase phase, Context context) {
        this.phase = phase;
        this.context = context;
    }

    public Phase getPhase() {
        return phase;
    }

    public void visit(SqlNode statement) throws Exception {
        final List<SqlNode> queries = new ArrayList<SqlNode>();
        new StatementWalker(new StatementVisitor() {
            public void visitQuery(SqlNode q) {
                if (!queries.contains(q)) queries.add(q);
            }
        }).walk(statement);
        for (SqlNode q : queries) {
            if (accepts(q)) applyTo(q);
        }
    }

    protected boolean accepts(SqlNode node) {
        return isSupported(node);
    }

    protected void applyTo(SqlNode node) throws Exception {
        visitNode(node);
    }

    protected void visitNode(SqlNode node) throws Exception {
    }

    /**
     * Whether the phase concerns the query: RIGHT joins for RightJoin, IN subqueries for
     * SemiAntiJoinIN, EXISTS for SemiAntiJoinEXISTS, either for CriteriaWithSubQuery, a select list
     * for FormulaAlias.
     */
    protected boolean isSupported(SqlNode node) {
        if (!(node instanceof InsertNode) || node instanceof UnionStatement) return false;
        InsertNode q = (InsertNode) node;
        switch (phase) {
            case RightJoin:
                for (PropertyPath p = q.getParent(); p != null && p.getHandler() != null; p = p.getHandler().getTable()) {
                    if (p.getHandler().getType() == JoinType.RIGHT) return true;
                }
                return false;
            case FormulaAlias:
                return q.getColumns().size() > 0;
            default:
                AbstractRowProcessor where = q instanceof SelectStatement2 ? ((SelectStatement2) q).getWhereCondition() : q.getFilter();
                return hasSubquery(where, phase != Phase.SemiAntiJoinEXISTS, phase != Phase.SemiAntiJoinIN);
        }
    }

    private static boolean hasSubquery(Expression e, boolean in, boolean exists) {
        if (e instanceof BinaryExpression) {
            return hasSubquery(((BinaryExpression) e).getLeft(), in, exists) || hasSubquery(((BinaryExpression) e).getRight(), in, exists);
        }
        if (e instanceof NotExpression) return hasSubquery(((NotExpression) e).getOperand(), in, exists);
        if (e instanceof SubqueryNode) return exists;
        if (e instanceof BinaryPredicate) {
            BinaryPredicate p = (BinaryPredicate) e;
            if (p.getOp() == CompareOp.EXISTS || p.getOp() == CompareOp.NOT_EXISTS) return exists;
            return in && p.getRight() instanceof InSubquery;
        }
        if (e instanceof CastExpression) {
            CompareOp op = ((CastExpression) e).getComparison();
            return in && (op == CompareOp.IN || op == CompareOp.NOT_IN);
        }
        return false;
    }
}
