package ValvoTo;

/** Where transfer progress is shown. */
interface TransferChannel {
    void update(String path, boolean upload, long startTime, long size, String message);
}
