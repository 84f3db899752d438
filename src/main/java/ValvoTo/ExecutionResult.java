package ValvoTo;

/**
 * What running a statement gave: rows (a result set) or a count of changed rows.
 */
public interface ExecutionResult {
    /** Rows changed by the statement; -1 when it returned rows. */
    int getAffectedRows() throws Exception;
}
