package ValvoTo;

/**
 * Receives one call per record read.
 */
interface RecordListener {
    void onRecord(int index, String name, int type, String collation, String converter, String flags, String width,
                  int height, int center, int zoom);
}
