package ValvoTo;

/**
 * A store that holds tables itself: the rows and columns it keeps for a table.
 */
public interface TableProvider {
    /** The table's kept rows and columns, or null when the store has none for it. */
    TableResult getTableResult(TableRef table) throws Exception;
}
