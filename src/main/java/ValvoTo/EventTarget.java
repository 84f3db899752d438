package ValvoTo;

/** Receives the record events that a progress tracker passes on. */
interface EventTarget {
    void onRecord(String table, boolean inserted, long rowNumber, String data, String message);
}
