/*
 * Opens one shared LogSinkBase for each distinct set of log properties and writes to it on behalf
 * of one connection. open builds a key from Logfile, Verbosity, LogModules, MaxLogFileSize and
 * MaxLogFileCount. It reuses the sink kept under that key in a static map or opens a new one, and
 * it registers a LogWriter under the same key, which becomes writerName. Text calls then go
 * through write, which puts the connection id in front and sends the text as a plain message, or
 * as a detail when a module is given.
 */
package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/**
 * The log of a connection: the TraceSink that the provider writes to, over the LogSink that the
 * Logfile, Verbosity, LogModules, MaxLogFileSize and MaxLogFileCount properties open. Connections
 * with the same log settings share one sink.
 */
class ConnectionLog implements TraceSink {
    /**
     * Nothing in this class removes a sink, so a sink opened for a key is reused by every later
     * connection with the same settings.
     */
    private static final Map<String, LogSinkBase> SINKS = new HashMap<>();

    private final LogSinkBase sink;
    private final String id;
    /** The name of the LogWriter over the sink, which the connection's TraceLogger writes to. */
    final String writerName;

    private ConnectionLog(LogSinkBase sink, String id, String writerName) {
        this.sink = sink;
        this.id = id;
        this.writerName = writerName;
    }

    /** The log of a connection, or null when its Logfile property is empty. */
    static ConnectionLog open(ConnectionProperties4 props, String id) throws Exception {
        String logfile = props.getProperty("Logfile");
        if (logfile == null || logfile.trim().isEmpty()) return null;
        String verbosity = props.getProperty("Verbosity"), modules = props.getProperty("LogModules");
        String maxSize = props.getProperty("MaxLogFileSize");
        int maxCount = OsUtils.parseInt(props.getProperty("MaxLogFileCount"), -1);
        // The raw MaxLogFileSize goes into the key, so an unset size keys as null even though the
        // sink opens with 100MB; for example, Logfile " app.log " with Verbosity 3 and nothing
        // else set gives "app.log|3|null|null|-1".
        String key = logfile.trim() + "|" + verbosity + "|" + modules + "|" + maxSize + "|" + maxCount;
        // The lookup and the open share one lock, so two connections with the same settings cannot
        // both open a sink.
        synchronized (SINKS) {
            LogSinkBase sink = SINKS.get(key);
            if (sink == null) {
                sink = LogSinkBase.open("MySQL", logfile.trim(), verbosity, modules, maxSize == null ? "100MB" : maxSize, maxCount);
                SINKS.put(key, sink);
            }
            // Runs on every open, including when the sink was reused, and registers the writer
            // under the key that writerName keeps.
            LogWriter.forSink(key, sink);
            return new ConnectionLog(sink, id, key);
        }
    }

    LogSink getSink() { return sink; }

    private void write(int level, String module, String message) {
        if (module == null) sink.onMessage(level, "[" + id + "] " + message);
        else sink.onDetail(level, "[" + id + "] " + message, 0, null, module, null, 0);
    }

    @Override
    public void log(int level, String message) { write(level, null, message); }

    @Override
    public void log(String source, int level, String message) { write(level, source, message); }

    @Override
    public void log(int level, String source, String message) { write(level, source, message); }

    @Override
    public void logWarning(int level, String message) { write(level, null, "Warning: " + message); }

    @Override
    public void logError(int level, String message) { write(level, null, "Error: " + message); }

    @Override
    public void logInts(int level, int first, int second, int third) {
        write(level, null, first + " " + second + " " + third);
    }

    @Override
    public void logBytes(int level, String label, int length, byte[] data, boolean firstOption, boolean secondOption) {
        // Checked first, so neither the label line nor the copy is made for data above the sink's
        // verbosity.
        if (level > sink.getVerbosity()) return;
        write(level, null, label + " (" + length + " bytes)");
        // The copy stops at the array's end, so a length of 10 with a 4-byte array logs 4 bytes
        // and adds no zero padding.
        if (data != null) sink.onData(java.util.Arrays.copyOf(data, Math.min(length, data.length)));
    }

    @Override
    public void logBytesAll(int level, String label, int length, byte[] data, boolean firstOption, boolean secondOption) {
        // Logs exactly as logBytes does; neither method uses the two option flags.
        logBytes(level, label, length, data, firstOption, secondOption);
    }

    @Override
    public void flush() {
        try {
            sink.flush();
        } catch (Exception ex) {
            // A failed flush is reported on standard error and not thrown, so a logging failure
            // does not break the caller.
            System.err.println("Log flush to " + sink.getTarget() + " failed: " + OsUtils.getMessage(ex));
        }
    }

    @Override
    public void logPacket(byte[] packet, String label, String source, String target, boolean[] flags) {
        // A packet is logged only when the sink's verbosity reaches DATA_LEVEL, and then the whole
        // packet goes to onData.
        if (LogSinkBase.DATA_LEVEL > sink.getVerbosity() || packet == null) return;
        write(LogSinkBase.DATA_LEVEL, null, label + " " + source + " -> " + target);
        sink.onData(packet);
    }

    /**
     * These take fixed levels: plain messages at 1, ranges and counts at 3.
     */
    @Override
    public void logMessage(String message) { write(1, null, message); }

    @Override
    public void logRange(String message, int start, int end) { write(3, null, message + " [" + start + ".." + end + "]"); }

    @Override
    public void logCount(String message, int count) { write(3, null, message + ": " + count); }
}
