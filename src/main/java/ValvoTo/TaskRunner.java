package ValvoTo;

/** Runs a task on its own thread; isFinished tells when it has ended. */
class TaskRunner {
    private final Runnable task;
    private Thread thread;
    private volatile boolean finished;

    TaskRunner(Runnable task) {
        this.task = task;
    }

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                finished = true;
            }
        }, "TaskRunner");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isFinished() {
        return finished;
    }
}
