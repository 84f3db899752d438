package ValvoTo;

/**
 * Told of the rows a result set reads and of its end (true when it ended without error).
 */
interface Observer {
    void onRow(DataSet rows) throws Exception;

    void onComplete(boolean success) throws Exception;
}
