package ValvoTo;

/**
 * Where a statement writes its progress messages, at a log level (1 is the least verbose).
 */
interface MessageLog {
    void log(String message, int level);
}
