package ValvoTo;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The engine's own trace of planning and execution steps, written to java.util.logging at FINE. */
public final class Trace {
    private static final Logger LOG = Logger.getLogger("ValvoTo.Engine");
    /** True when the engine logger takes FINE entries; read once at start. */
    public static boolean enabled = LOG.isLoggable(Level.FINE);

    private Trace() {
    }

    public static void log(String message) {
        if (enabled) LOG.fine(message);
    }

    public static void info(String message) {
        log(message);
    }

    public static void debug(String message) {
        if (enabled) LOG.finer(message);
    }

    /** Ends a step: its failure, or the column count of its result. */
    public static void finish(Exception failure, DataSet result) {
        if (!enabled) return;
        if (failure != null) LOG.log(Level.FINE, "*** failed: " + failure.getMessage(), failure);
        else LOG.fine("*** done" + (result == null ? "" : ", " + result.getColumnCount() + " column(s)"));
    }
}
