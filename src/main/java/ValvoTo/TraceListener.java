/*
 * Receives log messages, either by numeric level or by source, category and error flag.
 */
package ValvoTo;

public abstract interface TraceListener extends Listener {
    public abstract void log(int level, String message);

    public abstract void log(String source, String category, String message, String detail,
            boolean error);
}
