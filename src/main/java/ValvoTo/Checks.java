package ValvoTo;

/** Short-named consistency check used by QueryPlanner. */
public final class Checks {
    private Checks() {
    }

    public static void check(boolean condition) {
        Assertions.check(condition);
    }
}
