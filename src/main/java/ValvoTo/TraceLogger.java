/*
 * Filters log calls by level and passes them to a LogWriter fetched by loggerName on every call,
 * using a file-based writer when a path was given to the constructor. Byte arrays are turned into
 * hex dumps, and throwables into a message with the root cause's stack trace, before reaching the
 * same writers. A null loggerName makes every write a no-op, and failures while writing are
 * swallowed.
 */
package ValvoTo;

public class TraceLogger implements ExecutionContext {
    /**
     * The number of bytes per log entry in a hex dump; longer ranges are split into several
     * entries.
     */
    private static final int CHUNK_SIZE = 4096;
    private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                                         'F' };
    private String loggerName = null;
    private String logPath = null;
    private int maxFileSize = -1;
    private int level;
    /**
     * Set only by the path constructors; it selects LogWriter.forFile instead of forName.
     */
    boolean fileBased = false;

    public TraceLogger(String loggerName, int level) {
        this.loggerName = loggerName;
        this.level = level;
    }

    public TraceLogger(String loggerName, String path, int level) {
        this(loggerName, path, -1, level);
    }

    /**
     * The three-argument constructor passes maxFileSize -1 here; the two-argument constructor
     * leaves logPath null and fileBased false.
     */
    public TraceLogger(String loggerName, String path, int maxFileSize, int level) {
        this.loggerName = loggerName;
        this.logPath = path;
        this.maxFileSize = maxFileSize;
        this.level = level;
        this.fileBased = true;
    }

    @Override
    public void log(int eventLevel, String caller, String message) {
        log(eventLevel, caller, message, (String[])null);
    }

    @Override
    public void log(int eventLevel, String caller, String message, String class1, String method) {
        log(eventLevel, caller, message, null, class1, method);
    }

    @Override
    public void logBytes(int eventLevel, String header, byte[] packet) {
        logBytes(eventLevel, header, packet, 0, packet.length);
    }

    @Override
    public void logBytes(int eventLevel, String header, byte[] packet, String class1, String method) {
        logBytes(eventLevel, header, packet, 0, packet.length, class1, method);
    }

    // Logs the bytes as hex, 16 per line, in entries of at most CHUNK_SIZE bytes.
    @Override
    public void logBytes(int eventLevel, String header, byte[] packet, int startPos, int endPos) {
        // Higher numbers are more detailed: an event is dropped when its level exceeds the
        // configured one.
        if (eventLevel > level)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n");
        int counter = 0;
        String header1 = header;
        boolean timerStarted = true;
        // Example: byte 0xAB prints as AB, and masking after the shift keeps negative bytes to two
        // digits; every 16th byte ends a line. 5000 bytes give one 4096-byte entry under header
        // and one 904-byte entry under header (Continued).
        for (counter = startPos; counter < endPos;) {
            int chunkCounter = 1;
            for (; counter < endPos && chunkCounter <= CHUNK_SIZE; counter++, chunkCounter++) {
                byte b = packet[counter];
                sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
                sb.append(HEX_DIGITS[(b) & 0x0F]);
                sb.append(" ");
                if (chunkCounter % 16 == 0) {
                    sb.append("\r\n");
                }
            }

            String str = sb.toString();
            log(eventLevel, header1, str);
            sb.setLength(0);
            sb.append("\r\n");
            if (timerStarted == true) {
                // Only the first entry carries the plain header; all later entries share the
                // Continued header.
                header1 = header + " (Continued)";
            }
            timerStarted = false;
        }
    }

    @Override
    public void logBytes(int eventLevel, String header, byte[] packet, int startPos, int endPos, String class1,
                         String method) {
        // Produces the same dump as the overload above, but each entry also carries class1 and
        // method.
        if (eventLevel > level)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n");
        int counter = 0;
        String header1 = header;
        boolean timerStarted = true;
        for (counter = startPos; counter < endPos;) {
            int chunkCounter = 1;
            for (; counter < endPos && chunkCounter <= CHUNK_SIZE; counter++, chunkCounter++) {
                byte b = packet[counter];
                sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
                sb.append(HEX_DIGITS[(b) & 0x0F]);
                sb.append(" ");
                if (chunkCounter % 16 == 0) {
                    sb.append("\r\n");
                }
            }

            String str = sb.toString();
            log(eventLevel, header1, str, class1, method);
            sb.setLength(0);
            sb.append("\r\n");
            if (timerStarted == true) {
                header1 = header + " (Continued)";
            }
            timerStarted = false;
        }
    }

    @Override
    public void log(int eventLevel, String caller, String message, String[] format, String class1, String method) {
        if (eventLevel > level)
            return;
        try {
            if (loggerName != null) {
                LogWriter batcher = fileBased ? LogWriter.forFile(loggerName, level, this.logPath, maxFileSize)
                        : LogWriter.forName(loggerName);
                // The caller text is prefixed straight onto the message, with no separator added.
                batcher.writeWithCaller(eventLevel, caller == null ? message : caller + message, format, class1,
                                        method);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void log(int eventLevel, String caller, String message, String[] format) {
        if (eventLevel > level)
            return;

        try {
            if (loggerName != null) {
                LogWriter batcher = fileBased ? LogWriter.forFile(loggerName, level, this.logPath, maxFileSize)
                        : LogWriter.forName(loggerName);
                batcher.write(eventLevel, caller == null ? message : caller + message, format);
            }
        } catch (Exception ex) {
        }
    }

    // Level 0 is logged whatever the configured level.
    @Override
    public void logThrowable(int eventLevel, String header, Throwable t) {
        if (eventLevel > level && eventLevel != 0)
            return;

        // A null throwable is ignored. The message joins ErrorText's description, the throwable's
        // class name and the root cause's stack trace with CRLF breaks.
        if (t == null)
            return;
        String errClass = t.getClass().getName();
        String message = ErrorText.describe(t) + "\r\n" + errClass + "\r\n" + rootCauseTrace(t);
        // Written directly, since log() would apply the level filter again.
        try {
            if (loggerName != null) {
                LogWriter batcher = fileBased ? LogWriter.forFile(loggerName, level, this.logPath, maxFileSize)
                        : LogWriter.forName(loggerName);
                // The header is prefixed with no separator, like the caller text in log.
                batcher.write(eventLevel, header == null ? message : header + message, (String[])null);
            }
        } catch (Exception ex) {
        }
    }

    public void addHandler(LogHandler handler) {
        // Always looks up the writer by name, even for a file-based logger.
        LogWriter logger = LogWriter.forName(loggerName);
        if (logger != null) {
            logger.addHandler(handler);
        }
    }

    public void close() {
        LogWriter.remove(loggerName);
    }

    private String rootCauseTrace(Throwable t) {
        Throwable root = t;
        // Follows getCause to the innermost throwable; only that throwable's stack trace is
        // logged, not those of the wrappers.
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return OsUtils.stackTrace(root);
    }
}
