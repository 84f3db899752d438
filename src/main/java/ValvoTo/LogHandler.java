package ValvoTo;

/**
 * Receives every entry a LogWriter writes, after its own sink.
 */
public interface LogHandler {
    void onLog(int level, String message);
}
