/*
 * Declares the logging calls a trace sink offers: messages by level and source, warnings and
 * errors, integer triples, byte dumps, packets, ranges and counts, plus flush. Formatting and
 * where the output goes are left to implementations.
 */
package ValvoTo;

public interface TraceSink {
    void log(int level, String message);

    void log(String source, int level, String message);

    void logWarning(int level, String message);

    void logError(int level, String message);

    void log(int level, String source, String message);

    void logInts(int level, int first, int second, int third);

    void logBytes(int level, String label, int length, byte[] data, boolean firstOption,
                  boolean secondOption);

    void logBytesAll(int level, String label, int length, byte[] data, boolean firstOption,
                     boolean secondOption);

    void flush();

    void logPacket(byte[] packet, String label, String source, String target,
                   boolean[] flags);

    void logMessage(String message);

    void logRange(String message, int start, int end);

    void logCount(String message, int count);
}
