package ValvoTo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The driver's process-wide trace log (java.util.logging, logger "ValvoTo").
 */
final class Log {
    private static final Logger LOGGER = Logger.getLogger("ValvoTo");

    private Log() {
    }

    /** Writes an event with its arguments at the finest level. */
    public static void trace(String event, Object[] args) {
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest(event + (args == null ? "" : " " + java.util.Arrays.toString(args)));
        }
    }
}
