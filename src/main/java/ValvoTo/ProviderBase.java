/*
 * Implements MetadataHandler as a chain: each call goes to the delegate when one is set, and
 * otherwise falls back to a default or fails. setConnection passes the new settings down the
 * chain, so every link sees the same connection. Without a delegate, executor creation ends in a
 * BasicStatementMetadata of kind None, createContext yields null, and getColumns and execute
 * throw.
 */
package ValvoTo;

/**
 * Base of the metadata providers: the connection settings, and a provider to hand over to for the
 * commands and tables this one does not take (none when null).
 */
public abstract class ProviderBase implements MetadataHandler {

    /**
     * Not final because setConnection replaces it after construction.
     */
    protected ConnectionProperties settings;
    protected final MetadataHandler delegate;

    protected ProviderBase(ConnectionProperties settings, MetadataHandler delegate) {
        this.settings = settings;
        this.delegate = delegate;
    }

    @Override
    public void setConnection(ConnectionProperties connection) {
        this.settings = connection;
        if (delegate != null) delegate.setConnection(connection);
    }

    @Override
    public ConnectionProperties getConnection() {
        return settings;
    }

    @Override
    public StatementMetadata createExecutor(ExecutableStatement command) throws Exception {
        // Without a delegate this falls to this object's createFallbackExecutor, which a subclass
        // may override; with one, the delegate's own createExecutor is used and this class's
        // fallback is skipped.
        return delegate != null ? delegate.createExecutor(command) : createFallbackExecutor(command);
    }

    @Override
    public StatementMetadata createFallbackExecutor(ExecutableStatement command) throws Exception {
        return delegate != null ? delegate.createFallbackExecutor(command) : new BasicStatementMetadata(StatementKind.None);
    }

    @Override
    public DataStatement createContext(ExecutableStatement command) throws Exception {
        return delegate != null ? delegate.createContext(command) : null;
    }

    @Override
    public ColumnInfo3[] getColumns(String catalog, String schema, String table) throws Exception {
        if (delegate == null) throw ErrorFactory.create("ProviderBase", "The table '{0}' does not exist.", new Object[] {table});
        return delegate.getColumns(catalog, schema, table);
    }

    @Override
    public DataSet execute(DataStatement statement, ParamList params, int fetchMax) throws Exception {
        if (delegate == null) throw ErrorFactory.create("ProviderBase", "The provider cannot run this statement.", new Object[0]);
        return delegate.execute(statement, params, fetchMax);
    }
}
