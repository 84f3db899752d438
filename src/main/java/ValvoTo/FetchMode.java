package ValvoTo;

/** Fetch modes passed down with a query: 0 all rows, 1 a partial (first page) fetch, 2 the follow-up fetch. */
public final class FetchMode {
    public static final int ALL = 0;
    public static final int PARTIAL = 1;
    public static final int NEXT = 2;

    private FetchMode() {
    }

    public static boolean isPartial(int mode) {
        return mode == PARTIAL;
    }
}
