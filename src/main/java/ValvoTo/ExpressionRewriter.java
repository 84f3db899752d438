package ValvoTo;

/**
 * A function rewriter: isTimestampAdd tells whether the node is the call it handles, translate
 * builds its replacement.
 */
interface ExpressionRewriter {

    boolean isTimestampAdd(ColumnNode expr);

    Expression translate(ColumnNode expr) throws Exception;
}
