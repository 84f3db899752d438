package ValvoTo;

/**
 * A connection to a destination or cache database that a statement opens when it needs it and
 * closes when it is done.
 */
public interface SqlConnection extends AutoCloseable {
    void open() throws Exception;

    void close() throws Exception;
}
