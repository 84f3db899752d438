/*
 * Adapts the QueryVisitor callbacks of SqlNode.accept to a StatementVisitor. It recurses into the
 * queries found under table sources and subquery conditions, so nested queries reach the same
 * visitor. Any exception a callback throws is rethrown as a SqlException, and one that already is
 * a SqlException is kept as it is.
 */
package ValvoTo;

/**
 * Walks a statement for a StatementVisitor: its queries, including derived tables, subqueries and
 * the branches of a UNION, with their select items, table sources (join chains included) and
 * conditions.
 */
public class StatementWalker implements QueryVisitor {

    private final StatementVisitor visitor;

    public StatementWalker(StatementVisitor visitor) {
        this.visitor = visitor;
    }

    public void walk(SqlNode statement) throws Exception {
        if (statement != null) statement.accept(this);
    }

    private static SqlException wrap(Exception e) {
        return e instanceof SqlException ? (SqlException) e : new SqlException("StatementWalker", OsUtils.getErrorMessage(e), e);
    }

    @Override
    public void visitNode(SqlNode n) throws SqlException {
        try {
            visitor.visitQuery(n);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void visitExpr(PropertyPath p) throws SqlException {
        try {
            // Follows a join chain: after each source the loop moves to its handler's table, and
            // it stops at a source with no handler. For each link it visits the table, then its
            // derived query, then its parent path recursively, then the join condition.
            for (; p != null; p = p.getHandler() == null ? null : p.getHandler().getTable()) {
                visitor.visitTable(p);
                if (p.hasQuery()) p.getQuery().accept(this);
                if (p.hasParent()) visitExpr(p.getParent());
                if (p.getHandler() != null && p.getHandler().getCondition() != null) p.getHandler().getCondition().handle(this);
            }
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void visitSource(ColumnNode c) throws SqlException {
        try {
            visitor.visitColumn(c);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    @Override
    public void visitClause(AbstractRowProcessor c) throws SqlException {
        try {
            visitor.visitCondition(c);
            // Only a SubqueryNode that holds a query leads deeper; other conditions are reported
            // but not descended into.
            if (c instanceof SubqueryNode && ((SubqueryNode) c).getQuery() != null) ((SubqueryNode) c).getQuery().accept(this);
        } catch (Exception e) {
            throw wrap(e);
        }
    }
}
