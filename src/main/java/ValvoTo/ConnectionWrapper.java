package ValvoTo;

/**
 * A database that statements are prepared and run on, and whose tables' columns can be read.
 */
public interface ConnectionWrapper {
    /** Prepares the command; the caller closes the handle. */
    PreparedHandle prepare(Command command) throws Exception;

    /** Runs a prepared statement; params is a list of values bound in order, or null. */
    PreparedHandle.Cursor execute(DataStatement statement, Object params, int flags) throws Exception;

    /** The columns of a table; an empty or null result means there is no such table. */
    <T extends ColumnInfo3> T[] getColumns(String catalog, String schema, String table) throws Exception;
}
