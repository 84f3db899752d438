package ValvoTo;

/**
 * A destination's own fast loader of rows into one table (ReplicatedAccess.createBulkCopy). The
 * columns are the target columns in the order of each row's values.
 */
public interface BulkCopy {
    void setDestinationTable(PropertyPath table);

    String getDestinationTableName();

    void setColumnMappings(ColumnInfo3[] columns);

    ColumnInfo3[] getColumnMappings();

    /** Loads the rows of the command's data set. */
    void writeToServer(UpdateCommand2 command) throws Exception;

    default String getTableName() { return getDestinationTableName(); }

    default void setColumns(ColumnInfo3[] columns) { setColumnMappings(columns); }

    default ColumnInfo3[] getColumns() { return getColumnMappings(); }

    default void write(UpdateCommand2 command) throws Exception { writeToServer(command); }
}
