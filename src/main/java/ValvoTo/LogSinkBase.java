package ValvoTo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Base of the driver's log destinations. Logfile names the destination: "JAVALOG://name" goes to
 * java.util.logging (JavaLogSink), anything else is a file path (FileLogSink). A message is written
 * only when its verbosity is at most the configured Verbosity; detail entries are further limited to
 * the LogModules names when any are given.
 */
abstract class LogSinkBase implements LogSink {
    /** Raw data (packet bytes) is written from this verbosity on. */
    static final int DATA_LEVEL = 4;

    private final String sourceName;
    private final String target;
    private final Vector modules;
    private int verbosity = 1;

    protected LogSinkBase(String sourceName, String target, Vector modules) {
        this.sourceName = sourceName;
        this.target = target;
        this.modules = modules == null ? new Vector() : modules;
    }

    /** Writes one entry; with flush set the entry is pushed out at once. */
    protected abstract void write(int level, String text, boolean flush) throws Exception;

    protected abstract void flush() throws Exception;

    protected abstract void close() throws Exception;

    /**
     * Opens the sink for the Logfile, Verbosity, LogModules, MaxLogFileSize and MaxLogFileCount
     * values of a connection.
     */
    static LogSinkBase open(String sourceName, String logfile, String verbosity, String logModules,
                            String maxLogFileSize, int maxLogFileCount) throws Exception {
        Vector modules = parseModules(logModules);
        LogSinkBase sink = logfile.regionMatches(true, 0, "JAVALOG://", 0, "JAVALOG://".length())
                ? new JavaLogSink(sourceName, logfile, modules)
                : new FileLogSink(sourceName, logfile, modules, parseSize(maxLogFileSize), maxLogFileCount);
        sink.setVerbosity(OsUtils.parseInt(verbosity, 1));
        return sink;
    }

    /** Splits a LogModules value such as "SQL;Exec" into trimmed names. */
    static Vector<String> parseModules(String logModules) {
        Vector<String> modules = new Vector<>();
        if (logModules != null) {
            for (String m : logModules.split("[;,]")) {
                if (m.trim().length() > 0) modules.add(m.trim());
            }
        }
        return modules;
    }

    /** Parses a MaxLogFileSize value such as "100MB", "10 MB" or "2048"; empty or below 1 means no limit. */
    static long parseSize(String size) throws SqlException {
        if (size == null || size.trim().length() == 0) return -1;
        String s = size.trim().toUpperCase();
        long unit = 1;
        if (s.endsWith("B")) s = s.substring(0, s.length() - 1).trim();
        if (s.endsWith("K")) unit = 1024L;
        else if (s.endsWith("M")) unit = 1024L * 1024;
        else if (s.endsWith("G")) unit = 1024L * 1024 * 1024;
        if (unit > 1) s = s.substring(0, s.length() - 1).trim();
        try {
            long n = Long.parseLong(s);
            return n < 1 ? -1 : n * unit;
        } catch (NumberFormatException e) {
            throw new SqlException("LogSink", "Invalid MaxLogFileSize value: " + size);
        }
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getTarget() {
        return target;
    }

    public int getVerbosity() {
        return verbosity;
    }

    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }

    /** True when no LogModules are given or the module is one of them (case and spaces ignored). */
    public boolean includes(String module) {
        if (modules.isEmpty() || module == null) return true;
        for (Object m : modules) {
            if (((String) m).equalsIgnoreCase(module.trim())) return true;
        }
        return false;
    }

    @Override
    public synchronized void onMessage(int verbosity, String message) {
        if (verbosity <= this.verbosity) emit(verbosity, message);
    }

    @Override
    public synchronized void onDetail(int verbosity, String message, int code, String sqlState,
                                      String component, String methodName, int lineNumber) {
        if (verbosity > this.verbosity || !includes(component)) return;
        StringBuilder sb = new StringBuilder(message);
        if (code != 0 || sqlState != null) sb.append(" (code ").append(code).append(", SQLSTATE ").append(sqlState).append(')');
        if (component != null) {
            sb.append(" at ").append(component.trim());
            if (methodName != null) sb.append('.').append(methodName);
            if (lineNumber > 0) sb.append(':').append(lineNumber);
        }
        emit(verbosity, sb.toString());
    }

    @Override
    public synchronized void onData(byte[] data) {
        if (DATA_LEVEL > verbosity || data == null) return;
        StringBuilder sb = new StringBuilder("Data (").append(data.length).append(" bytes):");
        for (int i = 0; i < data.length; i++) {
            if (i % 16 == 0) sb.append(System.lineSeparator());
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        emit(DATA_LEVEL, sb.toString());
    }

    private void emit(int level, String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date())
                + "\t" + level + "\t" + message;
        try {
            write(level, line, level == 0);
        } catch (Exception e) {
            // A failing log destination must not fail the driver call being logged.
            System.err.println("Log write to " + target + " failed: " + OsUtils.getMessage(e));
        }
    }
}
