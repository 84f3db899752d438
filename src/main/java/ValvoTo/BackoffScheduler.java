package ValvoTo;

/**
 * Encapsulates the management of retry times and the number of retries.
 */
public class BackoffScheduler {

	// Bits
	private static final int FLAG_ACTIVE = 1;
	private static final int FLAG_SUSPENDED = 2;
	private static final int FLAG_RETRYING = 4;
	private static final int FLAG_STOPPED = 8;
	private static final int FLAG_CANCELLED = 0x10;

	private int flags;
	/**
	 * Delays in minutes, used in order, one per scheduleNextRetry call.
	 */
	private final long backoffMinutes[] = new long[]{
		1, // 1 minute
		3, // 3 minutes
		10, // 10 minutes
		30, // 30 minutes
		60, // 1 hour
		120, // 2 hours
		600, // 10 hours
		1440 // 1 day
	};
	private long nextRetryTime; // UNIX timestamp after which we can retry the task associated with this timer
	private long lastAttemptTime;
	private int attemptIndex;
	private RetryTask task;

	public BackoffScheduler(RetryTask task) {
		lastAttemptTime = 0;
		attemptIndex = 0;
		this.flags = FLAG_ACTIVE;
		this.task = task;
	}

	public RetryTask getTask() {
		return task;
	}

	public void scheduleNextRetry() throws Exception {
		// Pick the next retry time, or stop if there are no more values.
		if (attemptIndex >= backoffMinutes.length) {
			// Flags are assigned rather than combined, so scheduling clears a cancel. Only cancel
			// ORs a bit in.
			flags = FLAG_STOPPED;
		} else {
			// For example, the third call gives now + 60 * 10 = 600 seconds.
			nextRetryTime = BackoffScheduler.nowSeconds() + (60 * backoffMinutes[attemptIndex++]);
			flags = FLAG_RETRYING;
		}
		// Once the delays are used up the scheduler stops and the task is not started again.
		if (flags != FLAG_STOPPED) task.start();
	}

	public void cancel() {
		flags = flags | FLAG_CANCELLED;
	}

	public boolean isSuspended() {
		return (flags & FLAG_SUSPENDED) != 0;
	}

	public boolean isActive() {
		return (flags & FLAG_ACTIVE) != 0;
	}

	public boolean isRetrying() {
		return (flags & FLAG_RETRYING) != 0;
	}

	public boolean isCancelled() {
		return (flags & FLAG_CANCELLED) != 0;
	}

	public long getNextRetryTime() {
		return this.nextRetryTime;
	}

	public long getLastAttemptTime() {
		return this.lastAttemptTime;
	}

	public void setLastAttemptTime(long time) {
		this.lastAttemptTime = time;
	}

	public static long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public long getTaskStatus() {
		return task.getStatus();
	}
	
	public void suspend() throws Exception {
		task.stop();
		this.flags = FLAG_SUSPENDED;
	}

	public void resume() throws Exception {
		task.start();
		this.flags = FLAG_ACTIVE;
	}

	public void reset() {
		// attemptIndex is not reset, so delays keep advancing through the table.
		this.flags = FLAG_ACTIVE;
	}

}
