package ValvoTo;

/** One request of a connection: its id, the default row of its settings and where output goes. */
class RequestContext {
    private final long connectionId;
    private final RowGroup defaultRow;
    private final StringBuffer output = new StringBuffer();

    public RequestContext(long connectionId, RowGroup defaultRow) {
        this.connectionId = connectionId;
        this.defaultRow = defaultRow;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public RowGroup getDefaultRow() {
        return defaultRow;
    }

    /** What writers have flushed so far. */
    public StringBuffer getOutput() {
        return output;
    }

    public void write(CharSequence text) {
        output.append(text);
    }
}
