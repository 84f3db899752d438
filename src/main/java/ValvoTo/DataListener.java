package ValvoTo;

/** Receives the data, names, tables and counts of a running export. */
interface DataListener {
    void onData(byte[] buf, String schema, long tableId, int len);

    void onNames(String[] group, boolean[] desc);

    void onTable(String table, int kind, int columns, String title, boolean[] isBoolean);

    void onIndex(int level, boolean[] finished);

    void onCount(int level);
}
