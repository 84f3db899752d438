package ValvoTo;

/** Counts transferred bytes in a unit (bytes divided by unitSize) until stopped. */
class TransferStats {
    private final long unitSize;
    private volatile boolean stopped;

    TransferStats(long unitSize) {
        this.unitSize = unitSize <= 0 ? 1 : unitSize;
    }

    public long scale(long bytes) {
        return (bytes + unitSize - 1) / unitSize;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
