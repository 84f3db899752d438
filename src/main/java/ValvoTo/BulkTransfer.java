package ValvoTo;

/** Writes a data set's rows into a destination table, making the table fit the rows as the options allow. */
public interface BulkTransfer {

    /** Writes the rows of input into table; the rows changed. */
    ChangeInfo execute(DataSet input, TableRef table, AlterOptions options) throws Exception;

    default ChangeInfo transfer(DataSet input, TableRef table, AlterOptions options) throws Exception {
        return execute(input, table, options);
    }
}
