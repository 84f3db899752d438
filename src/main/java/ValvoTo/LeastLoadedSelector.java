/*
 * Picks the scheduler with the smallest non-negative last attempt time among those that are
 * suspended or active, and falls back to index 0 when none qualifies. A non-negative task status
 * of the pick is recorded as its last attempt time. A negative status triggers a retry and a
 * recursive new selection.
 */
package ValvoTo;

final class LeastLoadedSelector extends SchedulerSelector {
    @Override
    public BackoffScheduler select(BackoffScheduler[] schedulers, BackoffScheduler current) throws Exception {
        super.checkCandidates(schedulers);
        long smallest = Long.MAX_VALUE;
        int pick = 0;
        for (int index = 0; index < schedulers.length; index++) {
            if ((schedulers[index].isSuspended()) || (schedulers[index].isActive())) {
                long attemptTime = schedulers[index].getLastAttemptTime();
                // Negative times are skipped. With equal times the lower index wins because of the
                // strict comparison; for example, times 5, 3, 3 pick index 1.
                if ((attemptTime >= 0L) && (attemptTime < smallest)) {
                    smallest = attemptTime;
                    pick = index;
                }
            }
        }
        BackoffScheduler selected = schedulers[pick];
        long status = selected.getTaskStatus();
        if (status >= 0L) {
            selected.setLastAttemptTime(status);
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
            selected = select(schedulers, null);
        }
        return selected;
    }
}
