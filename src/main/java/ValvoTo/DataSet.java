package ValvoTo;

/**
 * Rows that a data context returns, read one after the other.
 */
public interface DataSet {
    boolean next() throws Exception;

    void close() throws Exception;
}
