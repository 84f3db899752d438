package ValvoTo;

/**
 * Chooses which of several BackoffSchedulers runs next.
 */
abstract class SchedulerSelector {
    public abstract BackoffScheduler select(BackoffScheduler[] schedulers, BackoffScheduler current) throws Exception;

    /** Fails when there is nothing to choose from or a slot is empty. */
    protected void checkCandidates(BackoffScheduler[] schedulers) throws SqlException {
        if (schedulers == null || schedulers.length == 0) {
            throw new SqlException("SchedulerSelector", "There are no schedulers to select from.");
        }
        for (BackoffScheduler s : schedulers) {
            if (s == null) throw new SqlException("SchedulerSelector", "A scheduler in the list is null.");
        }
    }
}
