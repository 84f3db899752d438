package ValvoTo;

/**
 * Picks the suspended or active scheduler with the smallest non-negative last attempt time. If
 * none qualifies, index 0 is used.
 */
final class LeastLoadedSelector extends SchedulerSelector {
    @Override
    public BackoffScheduler select(BackoffScheduler[] schedulers, BackoffScheduler current) throws Exception {
        super.checkCandidates(schedulers);
        long l = Long.MAX_VALUE;
        int j = 0;
        for (int index = 0; index < schedulers.length; index++) {
            if ((schedulers[index].isSuspended()) || (schedulers[index].isActive())) {
                long l1 = schedulers[index].getLastAttemptTime();
                // Negative times are skipped. The strict comparison keeps the earlier index on
                // ties.
                if ((l1 >= 0L) && (l1 < l)) {
                    l = l1;
                    j = index;
                }
            }
        }
        BackoffScheduler selected = schedulers[j];
        long l2 = selected.getTaskStatus();
        if (l2 >= 0L) {
            selected.setLastAttemptTime(l2);
        } else {
            selected.scheduleNextRetry();
            // The retry leaves selected neither suspended nor active, so the next pick is another
            // scheduler; with none left the retried one would be picked again without end.
            boolean other = false;
            for (BackoffScheduler s : schedulers) {
                other |= s.isSuspended() || s.isActive();
            }
            if (!other && selected.getTaskStatus() < 0L) {
                throw new IllegalStateException("Task status still negative after retry");
            }
            // A negative status schedules a retry and then selects again from the whole array,
            // passing null as current.
            selected = select(schedulers, null);
        }
        return selected;
    }
}
