package ValvoTo;

/**
 * Where the protocol writes what it does on a connection: a level, the part that writes and the
 * message.
 */
public interface DiagnosticLog {
    void write(int level, String source, String message);
}
