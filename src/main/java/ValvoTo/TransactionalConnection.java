package ValvoTo;

/**
 * A data context with server transactions: auto-commit, begin, commit, rollback and the
 * isolation level.
 */
public interface TransactionalConnection extends DataContext {
    boolean isAutoCommit() throws Exception;

    @Override
    void setAutoCommit(boolean autoCommit) throws Exception;

    void begin() throws Exception;

    @Override
    default void beginTransaction() throws Exception { begin(); }

    int getIsolationLevel() throws Exception;

    void setIsolationLevel(int level) throws Exception;
}
