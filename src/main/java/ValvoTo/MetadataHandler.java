package ValvoTo;

/**
 * A provider of metadata tables: it describes their columns, prepares and runs the statements that
 * read them.
 */
public interface MetadataHandler extends Context {

    void setConnection(ConnectionProperties connection);

    ConnectionProperties getConnection();

    /** How the provider runs the command. */
    StatementMetadata createExecutor(ExecutableStatement command) throws Exception;

    /** How the command is run when the provider does not take it. */
    StatementMetadata createFallbackExecutor(ExecutableStatement command) throws Exception;

    /** The statement the provider runs for the command, or null when it does not take it. */
    DataStatement createContext(ExecutableStatement command) throws Exception;

    /** Runs a statement; fetchMax is a FetchOptions row limit. */
    DataSet execute(DataStatement statement, ParamList params, int fetchMax) throws Exception;
}
