package ValvoTo;

/**
 * A procedure call prepared on the server: the statement id it runs under and the columns of its
 * result (null when it returns no rows).
 */
public class CallPlan {
    private final int statementId;
    private final ColumnInfo[] columns;

    public CallPlan(int statementId, ColumnInfo[] columns) {
        this.statementId = statementId;
        this.columns = columns;
    }

    public int getStatementId() { return statementId; }

    public ColumnInfo[] getColumns() { return columns; }
}
