package ValvoTo;

/**
 * A connection to a destination or cache database that a statement opens when it needs it and
 * closes when it is done.
 */
public interface SqlConnection extends AutoCloseable {
    void open() throws Exception;

    void close() throws Exception;

    /** Whether the connection was opened for one statement, and whether its database has a SYS_SQLINFO table. */
    Info getInfo();

    /** Prepares a command's query on the connection. */
    DataStatement prepareStatement(Command command) throws Exception;

    /** Runs a prepared query with parameter values (or none); maxRows 0 reads all rows. */
    DataSet executeQuery(DataStatement statement, ItemList parameters, int maxRows) throws Exception;

    /** What getInfo tells. */
    final class Info {
        public final boolean dedicated;
        public final boolean hasSqlInfo;

        public Info(boolean dedicated, boolean hasSqlInfo) {
            this.dedicated = dedicated;
            this.hasSqlInfo = hasSqlInfo;
        }
    }
}
