package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of physical connections for UseConnectionPooling. At most PoolMaxSize connections exist;
 * acquire hands out a free one or opens a new one, and waits up to PoolWaitTime seconds when all
 * are in use. A released connection that stays unused for PoolIdleTimeout seconds is closed by the
 * pool's IdleConnectionReaper, as long as more than PoolMinSize connections remain.
 */
class ConnectionPool {

    /** Opens one physical connection for the pool. */
    interface Factory {
        AutoCloseable open() throws Exception;
    }

    /** A connection of the pool; release it instead of closing it. */
    static final class PooledConnection {
        private final ConnectionPool pool;
        private final String id;
        private final AutoCloseable connection;
        private boolean inUse = true;
        private long releasedAt;

        private PooledConnection(ConnectionPool pool, String id, AutoCloseable connection) {
            this.pool = pool;
            this.id = id;
            this.connection = connection;
        }

        public String getId() {
            return id;
        }

        public AutoCloseable getConnection() {
            return connection;
        }

        /** Unused for at least the idle timeout, and the pool holds more than its minimum size. */
        public boolean isIdle() {
            synchronized (pool) {
                return !inUse && pool.idleTimeoutMs > 0
                        && System.currentTimeMillis() - releasedAt >= pool.idleTimeoutMs
                        && pool.connections.size() > pool.minSize;
            }
        }

        public void release() {
            pool.release(this);
        }
    }

    private static final Map<String, ConnectionPool> POOLS = new HashMap<>();

    private final String key;
    private final Factory factory;
    private final int maxSize;
    private final int minSize;
    private final long idleTimeoutMs;
    private final long waitTimeMs;
    private final LogSink log;
    private final Map<String, PooledConnection> connections = new LinkedHashMap<>();
    private final IdleConnectionReaper reaper = new IdleConnectionReaper(this);
    private int opening = 0;
    private int nextId = 1;
    private boolean closed = false;

    /**
     * Sizes and times as the Pool* properties give them (times in seconds). A wait time of 0 or
     * less fails at once when the pool is full; an idle timeout of 0 or less keeps connections open.
     */
    ConnectionPool(String key, Factory factory, int maxSize, int minSize, int idleTimeout, int waitTime, LogSink log) {
        this.key = key;
        this.factory = factory;
        this.maxSize = Math.max(1, maxSize);
        this.minSize = Math.max(0, minSize);
        this.idleTimeoutMs = idleTimeout * 1000L;
        this.waitTimeMs = waitTime * 1000L;
        this.log = log;
        if (idleTimeoutMs > 0) reaper.start();
    }

    /**
     * The shared pool for a connection string, created with the given settings on first use. The
     * Pool* properties are read by the caller, e.g. PoolMaxSize (default 100), PoolMinSize (1),
     * PoolIdleTimeout (60) and PoolWaitTime (60).
     */
    static ConnectionPool forKey(String key, Factory factory, int maxSize, int minSize, int idleTimeout,
                                 int waitTime, LogSink log) {
        synchronized (POOLS) {
            ConnectionPool pool = POOLS.get(key);
            if (pool == null) {
                pool = new ConnectionPool(key, factory, maxSize, minSize, idleTimeout, waitTime, log);
                POOLS.put(key, pool);
            }
            return pool;
        }
    }

    /** Hands out a free connection, opening a new one while below the maximum size. */
    public PooledConnection acquire() throws Exception {
        String id;
        synchronized (this) {
            long deadline = System.currentTimeMillis() + waitTimeMs;
            while (true) {
                if (closed) throw new SqlException("ConnectionPool", "The connection pool is closed.");
                for (PooledConnection c : connections.values()) {
                    if (!c.inUse) {
                        c.inUse = true;
                        log(3, "Reusing pooled connection " + c.id);
                        return c;
                    }
                }
                if (connections.size() + opening < maxSize) break;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SqlException("ConnectionPool", "No pooled connection became free within "
                            + (waitTimeMs / 1000) + " seconds (PoolMaxSize " + maxSize + ").");
                }
                wait(left);
            }
            opening++;
            id = key + "#" + nextId++;
        }
        AutoCloseable connection = null;
        try {
            connection = factory.open();
        } finally {
            synchronized (this) {
                opening--;
                if (connection == null) notifyAll();
            }
        }
        PooledConnection c = new PooledConnection(this, id, connection);
        synchronized (this) {
            connections.put(id, c);
        }
        log(2, "Opened pooled connection " + id);
        return c;
    }

    public synchronized void release(PooledConnection c) {
        if (!c.inUse) return;
        c.inUse = false;
        c.releasedAt = System.currentTimeMillis();
        if (closed) {
            closeConnection(c.id);
        }
        notifyAll();
    }

    public synchronized List<String> getConnectionIds() {
        return new ArrayList<>(connections.keySet());
    }

    /** The connection with this id; a connection closed meanwhile is returned as not idle. */
    public synchronized PooledConnection getConnection(String id) {
        PooledConnection c = connections.get(id);
        return c != null ? c : new PooledConnection(this, id, null);
    }

    /** Closes and removes a connection that is not in use; one handed out meanwhile stays open. */
    public void closeConnection(String id) {
        PooledConnection c;
        synchronized (this) {
            c = connections.get(id);
            if (c == null || c.inUse) return;
            connections.remove(id);
            notifyAll();
        }
        try {
            c.connection.close();
            log(2, "Closed pooled connection " + id);
        } catch (Exception e) {
            log(0, "Closing pooled connection " + id + " failed: " + OsUtils.getMessage(e));
        }
    }

    /** Stops the reaper and closes the free connections; those in use are closed when released. */
    public void close() {
        synchronized (POOLS) {
            if (POOLS.get(key) == this) POOLS.remove(key);
        }
        reaper.stop();
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        for (String id : getConnectionIds()) {
            closeConnection(id);
        }
    }

    IdleConnectionReaper getReaper() {
        return reaper;
    }

    private void log(int verbosity, String message) {
        if (log != null) log.onMessage(verbosity, "[ConnectionPool] " + message);
    }
}
