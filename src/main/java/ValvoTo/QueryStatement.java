package ValvoTo;

/**
 * A statement that results are read for; a result frees the statement's server resources
 * when it is closed.
 */
public abstract class QueryStatement {
    /** Frees what the statement holds on the server. */
    public abstract void release() throws SqlException;
}
