package ValvoTo;

/**
 * Tracks the progress of a running operation.
 */
class ProgressTracker extends ProgressBase implements ProgressListener {
    /**
     * Stays null until setOwner is called, and until then isReadyToRun returns false.
     */
    private TaskRunner owner;

    public ProgressTracker(EventTarget target) {
        super(target);
    }

    /**
     * Sets the owner of the task.
     */
    public void setOwner(TaskRunner owner) {
        this.owner = owner;
    }

    /**
     * Is the task ready to run.
     */
    @Override
    protected boolean isReadyToRun() {
        // Without an owner, or once the owner has finished, the tracker reports that it is not
        // ready to run.
        return (owner != null) && (!owner.isFinished());
    }

    /**
     * Tracks the table completion event.
     */
    @Override
    public void onTableEvent(String schema, String table, String qualifiedSchema,
                             int eventType, String message, String data) {
        // ignore table events 
    }

    /**
     * Handle the record event.
     */
    @Override
    public void onRecordEvent(String catalog, String table, String schema,
                              String qualifyingColumn, int eventType, String key,
                              String data, long rowNum,
                              String message, boolean flag) {
        // pass the event along
        if (target != null) {
            // report the event
            target.onRecord(table, (eventType == 1), rowNum, data, "");
        }
    }

    /**
     * Does nothing
     */
    @Override
    public void onBatchEvent(int activeCount, int rowNum, boolean complete[]) {
        // batch events are ignored
    }
}
