package ValvoTo;

/**
 * Base of the rewriters that replace one function call by another. Subclasses tell which calls
 * they take (isCurTimeFunction) and build the replacement (rewriteCurrentTime).
 */
abstract class FunctionRewriteBase {

    public abstract boolean isCurTimeFunction(ColumnExpression node);

    public abstract SqlExpr rewriteCurrentTime(ColumnExpression node) throws Exception;

    public boolean isTimestampAdd(ColumnNode expr) {
        return isCurTimeFunction(expr);
    }

    public Expression translate(ColumnNode expr) throws Exception {
        return (Expression) rewriteCurrentTime(expr);
    }

    /** True when node is a call of the named function, ignoring case. */
    protected boolean isFunctionNamed(String name, ColumnExpression node) {
        return node instanceof FunctionCall && OsUtils.equalsIgnoreCase(name, ((FunctionCall) node).getName());
    }

    /**
     * A call of another function with the given arguments that keeps the original's alias. A
     * function written without parentheses (CURRENT_TIME, CURRENT_DATE, ...) has no arguments.
     */
    protected FunctionCall replaceFunction(String name, NodeList<? extends SqlExpr> args, FunctionCall original) {
        FunctionCall f = new FunctionCall(name, original.getAlias(), args, original.isAliased(), original.isDistinct());
        f.setOwner(original.getOwner());
        return f;
    }
}
