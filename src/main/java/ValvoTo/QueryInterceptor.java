package ValvoTo;

/**
 * Rewrites a query before a destination database runs it. Subclasses override the hooks:
 * expressions (rewriteExpression of Expression / SqlExpr, rewriteFunctionNode, rewriteIndexOfCall),
 * select items (rewriteColumn of ColumnExpression / ColumnNode, rewriteNode, rewriteExpression of
 * ColumnNode) and tables (rewriteExpression of TableRef, rewriteTableName). Each hook returns its
 * argument when it changes nothing.
 */
public class QueryInterceptor {

    /** The destination the query is written for (a ReplicatedAccess or SqlExecutor). */
    protected final Object connection;
    protected final boolean rewriteExpressions;
    protected final boolean rewriteColumns;
    private final Walker walker = new Walker();

    public QueryInterceptor(Object connection, boolean rewriteExpressions, boolean rewriteColumns) {
        this.connection = connection;
        this.rewriteExpressions = rewriteExpressions;
        this.rewriteColumns = rewriteColumns;
    }

    /** Rewrites the parsed statement in place; true when something changed. */
    public boolean intercept(NameParser parsed) throws Exception { return parsed != null && intercept(parsed.getSqlNode()); }

    public boolean intercept(BatchQuery query) throws Exception { return query != null && intercept(query.getNode()); }

    public boolean intercept(SqlNode node) throws Exception {
        walker.changes = 0;
        return rewriteStatement(node) | walker.changes > 0;
    }

    /** Rewrites a statement and the queries nested in it, in place; true when it rewrote it itself. */
    protected boolean rewriteStatement(SqlNode node) throws Exception {
        walker.walk(node);
        return false;
    }

    /** Walks the statement and hands each part to the hooks. */
    private final class Walker extends QueryRewriter {
        int changes, depth;

        void walk(SqlNode node) throws Exception { super.rewriteStatement(node); }

        private <T> T count(T before, T after) {
            if (before != after) changes++;
            return after;
        }

        @Override
        protected void rewriteStatement(SqlNode node) throws Exception {
            QueryInterceptor.this.rewriteStatement(node);
        }

        @Override
        protected Expression rewriteValue(Expression e) throws Exception {
            if (e == null) return null;
            Expression r;
            depth++;
            try {
                r = super.rewriteValue(e);
            } finally {
                depth--;
            }
            return rewriteExpressions ? count(r, rewriteExpression(r)) : r;
        }

        @Override
        protected ColumnExpression rewriteFunction(ColumnExpression expr) throws Exception {
            ColumnExpression r = super.rewriteFunction(expr);
            // Calls inside an expression are left to the expression hooks; select items and plain
            // columns go through the column hooks.
            if (!rewriteColumns || (depth > 0 && r instanceof FunctionCall)) return r;
            return count(r, rewriteColumn(r));
        }

        @Override
        protected TableRef rewriteTableRef(TableRef table) throws Exception {
            TableRef r = super.rewriteTableRef(table);
            return r == null ? null : count(r, rewriteExpression(r));
        }

        @Override
        protected PropertyPath rewriteTableRef(PropertyPath table) throws Exception {
            if (table instanceof TableRef || table == null) return super.rewriteTableRef(table);
            PropertyPath r = super.rewriteTableRef(table);
            return count(r, rewriteTableName(r));
        }
    }

    // expression hooks, called from the most general to the most specific

    protected Expression rewriteExpression(Expression e) throws Exception {
        SqlExpr r = rewriteExpression((SqlExpr) e);
        return r instanceof Expression ? (Expression) r : e;
    }

    protected SqlExpr rewriteExpression(SqlExpr e) throws Exception {
        return rewriteFunctionNode(e);
    }

    protected SqlExpr rewriteFunctionNode(SqlExpr e) throws Exception {
        return e instanceof Expression ? rewriteIndexOfCall((Expression) e) : e;
    }

    protected Expression rewriteIndexOfCall(Expression e) throws Exception {
        return e;
    }

    // column hooks

    protected ColumnExpression rewriteColumn(ColumnExpression c) throws Exception {
        return rewriteNode(c);
    }

    protected ColumnExpression rewriteNode(ColumnExpression c) throws Exception {
        return c instanceof ColumnNode ? rewriteColumn((ColumnNode) c) : c;
    }

    protected ColumnNode rewriteColumn(ColumnNode c) throws Exception {
        return rewriteExpression(c);
    }

    protected ColumnNode rewriteExpression(ColumnNode c) throws Exception {
        return c;
    }

    // table hooks

    protected TableRef rewriteExpression(TableRef t) throws Exception {
        return TableRef.of(rewriteTableName(t));
    }

    protected PropertyPath rewriteTableName(PropertyPath t) throws Exception {
        return t;
    }

    /** Rewrites a command's statement before it is built; true when something changed. */
    public boolean preprocess(BatchQuery query) throws Exception {
        return intercept(query);
    }
}
