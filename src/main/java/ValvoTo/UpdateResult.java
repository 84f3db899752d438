package ValvoTo;

/**
 * The outcome of a statement that changed rows: the count, and for an insert the generated id
 * with the columns of the table it went into.
 */
public class UpdateResult implements DataSet, ExecutionResult {
    private final int affectedRows;
    private final CacheEntry columns;
    private final String insertId;

    public UpdateResult(int affectedRows) {
        this(affectedRows, null, null);
    }

    public UpdateResult(int affectedRows, CacheEntry columns, String insertId) {
        this.affectedRows = affectedRows;
        this.columns = columns;
        this.insertId = insertId;
    }

    public int getAffectedRows() { return affectedRows; }

    public int getUpdateCount() { return affectedRows; }

    /** The columns of the table that the insert went into, or null. */
    public CacheEntry getTableColumns() { return columns; }

    public String getInsertIdString() { return insertId; }

    /** The generated id as a number; 0 when there is none or it does not fit an int. */
    public int getInsertId() { return OsUtils.parseInt(insertId, 0); }

    /** An update has no rows. */
    public boolean next() { return false; }

    public void close() { }
}
