package ValvoTo;

/** Base of progress reporters: passes transfers on to a channel while active. */
abstract class ProgressSource {
    protected final TransferChannel progress;

    protected ProgressSource(TransferChannel channel) {
        this.progress = channel;
    }

    protected abstract boolean isActive();
}
