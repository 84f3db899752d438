package ValvoTo;

/** State of the session a statement runs in, as the planner reads it. */
public class SessionState {
    private boolean nativeQueries;

    /** True when the session allows native (passed-through) queries as table sources. */
    public boolean isNativeQueries() { return nativeQueries; }

    public void setNativeQueries(boolean allowed) { this.nativeQueries = allowed; }
}
