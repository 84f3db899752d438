package ValvoTo;

/**
 * Values shared by the in-memory tables.
 */
public final class DbConstants {
    /** Stands for SQL NULL in a cell of an in-memory row, where a plain null means "not set". */
    public static final String NULL_MARKER = "\u0000NULL\u0000";

    private DbConstants() {
    }
}
