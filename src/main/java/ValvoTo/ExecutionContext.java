package ValvoTo;

/**
 * Where a running statement writes its log. Levels go from 1 (errors) to 5 (verbose); the message
 * of the formatting variants takes {n} placeholders filled from the format arguments, and class1
 * and method tag the entry. The base method is log(level, caller, message, format, class1,
 * method); the other variants come down to it. By default entries are dropped, as for a
 * connection that has no log.
 */
public interface ExecutionContext {

    default void log(int eventLevel, String caller, String message, String[] format, String class1, String method) {
    }

    default void log(int eventLevel, String caller, String message) {
        log(eventLevel, caller, message, null, null, null);
    }

    default void log(int eventLevel, String caller, String message, String class1, String method) {
        log(eventLevel, caller, message, null, class1, method);
    }

    default void log(int eventLevel, String caller, String message, String[] format) {
        log(eventLevel, caller, message, format, null, null);
    }

    default void logFormat(int eventLevel, String caller, String message, String[] format, String class1, String method) {
        log(eventLevel, caller, message, format, class1, method);
    }

    default void logTagged(int eventLevel, String caller, String message, String class1, String method) {
        log(eventLevel, caller, message, class1, method);
    }

    default void logTaggedArgs(int eventLevel, String caller, String message, String[] format) {
        log(eventLevel, caller, message, format);
    }

    default void logBytes(int eventLevel, String header, byte[] packet) {
        logBytes(eventLevel, header, packet, 0, packet == null ? 0 : packet.length, null, null);
    }

    default void logBytes(int eventLevel, String header, byte[] packet, String class1, String method) {
        logBytes(eventLevel, header, packet, 0, packet == null ? 0 : packet.length, class1, method);
    }

    default void logBytes(int eventLevel, String header, byte[] packet, int startPos, int endPos) {
        logBytes(eventLevel, header, packet, startPos, endPos, null, null);
    }

    /** The bytes from startPos to endPos as hex, 16 to a line. */
    default void logBytes(int eventLevel, String header, byte[] packet, int startPos, int endPos, String class1, String method) {
        StringBuilder sb = new StringBuilder();
        for (int i = startPos; packet != null && i < endPos; i++) {
            sb.append(i % 16 == startPos % 16 ? "\r\n" : " ").append(String.format("%02X", packet[i] & 0xFF));
        }
        log(eventLevel, header, sb.toString(), class1, method);
    }

    default void logThrowable(int eventLevel, String header, Throwable t) {
        if (t != null) log(eventLevel, header, t.getClass().getName() + ": " + t.getMessage());
    }

    default void logTaggedArgs(int eventLevel, String caller, String message, String[] format, String class1, String method) {
        log(eventLevel, caller, message, format, class1, method);
    }
}
