package ValvoTo;

/**
 * Rewrites one select-list item or expression into another. Implementations give either
 * matches or canRewrite; each defaults to the other.
 */
interface Rewriter {

    /** The replacement of a node that matches. */
    SqlExpr rewrite(ColumnNode col) throws Exception;

    default boolean matches(ColumnNode col) {
        return canRewrite(col);
    }

    default boolean canRewrite(ColumnNode col) {
        return matches(col);
    }
}
