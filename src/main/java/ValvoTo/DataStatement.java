package ValvoTo;

/**
 * A statement that a data context prepared; it runs through the context's execute calls.
 */
public interface DataStatement {
    Command getCommand();

    /** The parsed statement, as the planner reads it. */
    default Command getParseResult() { return getCommand(); }

    default Command getContext() { return getCommand(); }

    void close() throws Exception;

    default void release() throws Exception { close(); }
}
