package ValvoTo;

/**
 * Receives a component's events: errors, log lines, status text and progress.
 */
public interface EventSink {
    void fireError(int code, String message);

    void fireLog(String message, int level, String logType);

    void fireStatus(String message);

    void fireProgress(long bytesProcessed, int percentProcessed, int operation, boolean[] cancel);
}
