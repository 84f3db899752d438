/*
 * Stores the latest progress figures and message of a task, but only while the subclass's
 * isReadyToRun says so. Subclasses supply that test and handle table, record and batch events
 * themselves.
 */
package ValvoTo;

/** Base of progress trackers: keeps the last progress and message while the task may run. */
abstract class ProgressBase {
    protected final EventTarget target;
    protected long bytesProcessed;
    protected int percent;
    /**
     * Starts empty rather than null, so it can be read before any message arrives.
     */
    protected String lastMessage = "";

    protected ProgressBase(EventTarget target) {
        this.target = target;
    }

    protected abstract boolean isReadyToRun();

    /**
     * When isReadyToRun is false the call is dropped, so bytesProcessed and percent keep their
     * earlier values.
     */
    public void onProgress(long bytesProcessed, int percent) {
        if (isReadyToRun()) {
            this.bytesProcessed = bytesProcessed;
            this.percent = percent;
        }
    }

    public void onMessage(int logLevel, String message) {
        if (isReadyToRun()) {
            this.lastMessage = message;
        }
    }

    public abstract void onTableEvent(String schema, String table, String qualifiedSchema, int eventType, String message, String data);

    public abstract void onRecordEvent(String catalog, String table, String schema, String qualifyingColumn, int eventType, String key,
                                       String data, long rowNum, String message, boolean flag);

    public abstract void onBatchEvent(int activeCount, int rowNum, boolean[] complete);
}
