package ValvoTo;

/**
 * The row limit a statement is run with: a positive count, NO_LIMIT for every row, or SCHEMA_ONLY
 * when only the shape of the result is wanted and the rows are read later.
 */
public final class FetchOptions {

    public static final int NO_LIMIT = 0;
    public static final int SCHEMA_ONLY = -2;

    private FetchOptions() {
    }

    /** True when the rows are not fetched now. */
    public static boolean isDeferred(int fetchMax) {
        return fetchMax == SCHEMA_ONLY;
    }

    /** True when at most fetchMax rows are read. */
    public static boolean isLimited(int fetchMax) {
        return fetchMax > 0;
    }
}
