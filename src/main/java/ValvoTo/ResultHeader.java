package ValvoTo;

/**
 * The first reply to a command: an OK packet (affected rows, insert id, status, warnings) or the
 * column count of a result set.
 */
class ResultHeader {
    static final short SERVER_MORE_RESULTS_EXISTS = 8;

    private long affectedRows;
    private long insertId;
    private int status;
    private int warnings;
    private String info;
    private int columnCount;

    ResultHeader(long affectedRows, long insertId, int status, int warnings, String info, int columnCount) {
        this.affectedRows = affectedRows;
        this.insertId = insertId;
        this.status = status;
        this.warnings = warnings;
        this.info = info;
        this.columnCount = columnCount;
    }

    public int getAffectedRows() { return (int) affectedRows; }

    public long getInsertId() { return insertId; }

    public int getStatus() { return status; }

    public int getWarnings() { return warnings; }

    public String getInfo() { return info; }

    public int getColumnCount() { return columnCount; }

    /** Whether the status has all bits of flag set. */
    public boolean getFlag(short flag) { return (status & flag) == flag; }
}
