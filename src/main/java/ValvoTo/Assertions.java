package ValvoTo;

/** Internal consistency checks of the planner; a failed check is an engine error. */
public final class Assertions {
    private Assertions() {
    }

    public static void check(boolean condition) {
        check(condition, "Internal error: planner assertion failed.");
    }

    public static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
