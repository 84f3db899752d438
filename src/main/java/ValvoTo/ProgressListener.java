package ValvoTo;

/** Receives progress and log messages of long operations. */
public interface ProgressListener {
    void onProgress(long bytesProcessed, int percent);

    void onMessage(int logLevel, String message);
}
