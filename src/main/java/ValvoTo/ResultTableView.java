package ValvoTo;

/**
 * The rows of the LastResultInfo table of the in-memory store, read under the result columns
 * (the five fixed ones first); a column a row lacks reads as null.
 */
public class ResultTableView extends TableRowSource {
    public ResultTableView(TableResult table, ColumnInfo[] columns) {
        super(table, columns);
    }
}
