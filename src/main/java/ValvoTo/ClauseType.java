package ValvoTo;

/**
 * The clause of a statement that a rewriter is working on.
 */
enum ClauseType {
    COLUMNS, TABLE, CRITERIA, GROUPBY, HAVING, ORDERBY;

    /** Names the native resolver uses for the same clauses. */
    public static final ClauseType Where = CRITERIA;
    public static final ClauseType OrderBy = ORDERBY;
}
