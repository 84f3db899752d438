package ValvoTo;

/**
 * A statement that a data context prepared; it runs through the context's execute calls.
 */
public interface DataStatement {
    Command getCommand();

    void close() throws Exception;

    default void release() throws Exception { close(); }
}
