package ValvoTo;

/**
 * Finds the metadata of a result column: the column of a query's select list, read against the
 * query's table.
 */
public abstract class ResultColumnResolver {

    /** The column's metadata, or null when it is not known. */
    public abstract ColumnInfo3 resolve(TableRef table, ColumnNode column) throws Exception;
}
