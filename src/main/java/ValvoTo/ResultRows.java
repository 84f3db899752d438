package ValvoTo;

/**
 * The rows of a reply, read for a statement (null when the reply is read on its own) on a
 * server connection, as a ResultCursor.
 */
public class ResultRows extends ResultSetImpl {
    public ResultRows(QueryStatement initiator, PhysicalConnection connection) {
        super((ConnectionContext) initiator, (ConnectionOptions) connection);
    }
}
