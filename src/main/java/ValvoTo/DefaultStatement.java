package ValvoTo;

/**
 * A statement of a context that runs it itself when it executes (the in-memory store): it holds
 * only the parsed statement.
 */
public class DefaultStatement implements DataStatement {
    private final ConnectionProperties4 connection;
    private final Command command;

    public DefaultStatement(ConnectionProperties4 connection, Command command) {
        this.connection = connection;
        this.command = command;
    }

    public ConnectionProperties4 getConnection() { return connection; }

    public Command getCommand() { return command; }

    public void close() { }
}
