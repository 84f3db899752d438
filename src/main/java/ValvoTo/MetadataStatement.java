package ValvoTo;

/**
 * A statement on metadata tables that a MetadataProvider prepared: the command and the connection
 * it runs on. Closing it makes it unusable.
 */
public class MetadataStatement implements DataStatement {

    private final ConnectionProperties4 connection;
    private Command command;

    public MetadataStatement(ConnectionProperties4 connection, Command command) {
        this.connection = connection;
        this.command = command;
    }

    public ConnectionProperties4 getConnection() {
        return connection;
    }

    @Override
    public Command getCommand() {
        if (command == null) throw new IllegalStateException("The statement is closed.");
        return command;
    }

    @Override
    public void close() {
        command = null;
    }
}
