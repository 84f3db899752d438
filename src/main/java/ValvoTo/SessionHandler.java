package ValvoTo;

import java.io.InputStream;

/**
 * Runs a query in a session opened for a configuration and gives the result as a stream.
 */
public interface SessionHandler {
    InputStream execute(Config configuration, ColumnInfo3 query, ColumnReference reference) throws Exception;
}
