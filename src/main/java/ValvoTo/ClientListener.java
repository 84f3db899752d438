package ValvoTo;

/**
 * Told of the log messages of a ClientEngine: plain, formatted (with a text to show instead) and
 * errors, each with its level.
 */
public interface ClientListener {
    void log(int level, String message);

    void logFormatted(int level, String message, String altMessage);

    void logError(int level, String message);
}
