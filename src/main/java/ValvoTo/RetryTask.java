package ValvoTo;

/**
 * A task that BackoffScheduler starts again after each retry delay and stops when suspended.
 */
public interface RetryTask {
    void start() throws Exception;

    void stop() throws Exception;

    /**
     * A non-negative status is the time of the task's last successful attempt; a negative one means
     * the task failed and must be retried.
     */
    long getStatus();
}
