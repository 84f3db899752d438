package ValvoTo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper that periodically closes idle connections of a connection pool.
 */
class IdleConnectionReaper {

    /* period time between checks for idle connections */
    private static final int PERIOD_MS = 15 * 1000;

    /** connection pool to reap connections from when idle */
    private ConnectionPool pool;

    /** set when started and cleared when stopped */
    private Timer timer = null;

    public IdleConnectionReaper(ConnectionPool pool) {
        this.pool = pool;
    }

    /**
     * Calling this again while running does nothing, so only one timer ever exists. The daemon
     * timer does not keep the JVM alive. The first sweep runs at once, then one runs every 15
     * seconds.
     */
    public void start() {
        if (timer != null) return;

        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                closeIdleConnections();
            }
        }, 0, PERIOD_MS);
    }

    private void closeIdleConnections() {
        for (String id : pool.getConnectionIds()) {
            if (pool.getConnection(id).isIdle()) {
                pool.closeConnection(id);
            }
        }
    }

    /**
     * Clearing the timer lets a later start() schedule a fresh one.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }

        timer = null;
    }
}
