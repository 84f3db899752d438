package ValvoTo;

/** Short-named consistency check used by QueryPlanner. */
public final class Checks {
    private Checks() {
    }

    public static void a(boolean condition) {
        Assertions.check(condition);
    }
}
