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

    /**
     * Values for the statement's parameters ahead of a run. The statements here bind the values
     * that execute passes, so there is nothing to keep.
     */
    default void setParameters(ItemList values) throws Exception { }
}
