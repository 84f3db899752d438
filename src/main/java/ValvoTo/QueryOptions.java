package ValvoTo;

/** The options of a planned query: the dialect it is written in and how its tables are scanned. */
public class QueryOptions extends DialectDef {
    private ScanMode mode = ScanMode.Full;

    public QueryOptions() {
    }

    public QueryOptions(ScanMode mode) {
        this.mode = mode;
    }

    public ScanMode getMode() { return mode; }

    public void setMode(ScanMode mode) { this.mode = mode; }
}
