package ValvoTo;

/**
 * The query a column is being resolved in, as a ColumnVisitor callback sees it.
 */
public interface ColumnScope {

    /** The statement whose columns are resolved. */
    SqlNode getStatement();
}
