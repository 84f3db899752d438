package ValvoTo;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named log destination shared by every TraceLogger of that name. File writers send their entries
 * to a LogSinkBase; handlers added later receive them too.
 */
public class LogWriter {
    private static final Map<String, LogWriter> writers = new HashMap<>();

    private final String name;
    private final LogSinkBase sink;
    private final List<LogHandler> handlers = new CopyOnWriteArrayList<>();

    private LogWriter(String name, LogSinkBase sink) {
        this.name = name;
        this.sink = sink;
    }

    /** Returns the writer registered under name, opening a file sink for path on first use. */
    public static LogWriter forFile(String name, int level, String path, int maxFileSize) throws Exception {
        synchronized (writers) {
            LogWriter w = writers.get(name);
            if (w == null) {
                LogSinkBase sink = path == null ? null : LogSinkBase.open(name, path, String.valueOf(level), null,
                        maxFileSize > 0 ? String.valueOf(maxFileSize) : null, 0);
                w = new LogWriter(name, sink);
                writers.put(name, w);
            }
            return w;
        }
    }

    /** Returns the writer registered under name, over an open sink on first use. */
    public static LogWriter forSink(String name, LogSinkBase sink) {
        synchronized (writers) {
            LogWriter w = writers.get(name);
            if (w == null) writers.put(name, w = new LogWriter(name, sink));
            return w;
        }
    }

    /** The writer registered under name, or null. */
    public static LogWriter forName(String name) {
        synchronized (writers) {
            return name == null ? null : writers.get(name);
        }
    }

    /** Unregisters the writer and closes its sink. */
    public static void remove(String name) {
        LogWriter w;
        synchronized (writers) {
            w = name == null ? null : writers.remove(name);
        }
        if (w != null && w.sink != null) {
            try {
                w.sink.close();
            } catch (Exception e) {
                throw new RuntimeException(OsUtils.getMessage(e), e);
            }
        }
    }

    public void addHandler(LogHandler handler) {
        if (handler != null) handlers.add(handler);
    }

    public void write(int level, String message, String[] args) {
        String text = format(message, args);
        if (sink != null) sink.onMessage(level, text);
        notify(level, text);
    }

    /** Writes an entry with the class and method that produced it. */
    public void writeWithCaller(int level, String message, String[] args, String className, String method) {
        String text = format(message, args);
        if (sink != null) sink.onDetail(level, text, 0, null, className, method, -1);
        notify(level, text);
    }

    public String getName() {
        return name;
    }

    private void notify(int level, String text) {
        for (LogHandler h : handlers) h.onLog(level, text);
    }

    private static String format(String message, String[] args) {
        if (message == null || args == null || args.length == 0) return message;
        return MessageFormat.format(message.replace("'", "''"), (Object[]) args);
    }
}
