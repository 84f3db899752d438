/*
 * Serializes access to shared storage in two layers: a ReentrantLock for the threads of this
 * process and, when a lock file is set and opens, a file lock over the whole file for other
 * processes. Instances built for the same lock file path share one ReentrantLock through a static
 * map, so their threads queue there before any of them touches the file lock. The file lock is
 * taken on the outermost acquire and dropped on the outermost release; nested calls by the holding
 * thread only change the hold count.
 */
package ValvoTo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Guards shared storage. Without a lock file (mode 0) it locks within the process; with one
 * (mode 1) it also locks the file, so other processes wait: exclusively, or shared for readers
 * of other processes. Within the process one thread holds it at a time. A lock file that cannot
 * be opened is reported by getError.
 */
public class StorageLock {
    /**
     * Keyed by absolute path, so a relative and a full path to one file give the same lock;
     * entries are never removed.
     */
    private static final HashMap<String, ReentrantLock> LOCKS = new HashMap<String, ReentrantLock>();
    private final ReentrantLock local;
    private FileChannel channel;
    private FileLock fileLock;
    private SqlException error;

    public StorageLock() {
        local = new ReentrantLock();
    }

    public StorageLock(int mode, String lockFile) {
        // Any mode but 1, or no file, leaves channel null, so locking stays within the process.
        if (mode != 1 || lockFile == null) {
            local = new ReentrantLock();
            return;
        }
        String key = new File(lockFile).getAbsolutePath();
        synchronized (LOCKS) {
            ReentrantLock l = LOCKS.get(key);
            if (l == null) LOCKS.put(key, l = new ReentrantLock());
            local = l;
        }
        try {
            channel = new RandomAccessFile(key, "rw").getChannel();
        } catch (IOException ex) {
            error = new SqlException("SharedStorage", "The lock file " + key + " cannot be opened: " + OsUtils.messageOf(ex), ex);
        }
    }

    public SqlException getError() { return error; }

    public void acquire(int timeoutMs) throws SqlException { lock(false, timeoutMs); }

    public void acquireShared(int timeoutMs) throws SqlException { lock(true, timeoutMs); }

    public void release() throws SqlException { unlock(); }

    public void releaseShared() throws SqlException { unlock(); }

    /** Fails unless the calling thread holds the lock. */
    public void check() throws SqlException {
        if (!local.isHeldByCurrentThread()) throw new SqlException("SharedStorage", "The storage is not locked.");
    }

    private void lock(boolean shared, int timeoutMs) throws SqlException {
        // One deadline covers both waits, so with a 1000 ms timeout and 800 ms spent on the thread
        // lock, about 200 ms remain for the file.
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The hold count before the call lets the catch block tell whether this call added a hold
        // that it must undo.
        int held = local.getHoldCount();
        try {
            if (!local.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) throw timeout();
            // A nested acquire by the holding thread reuses the file lock that the outer call
            // took.
            if (channel == null || local.getHoldCount() > 1) return;
            // FileChannel.tryLock does not wait, so the loop polls every 50 ms until the deadline.
            while ((fileLock = channel.tryLock(0, Long.MAX_VALUE, shared)) == null) {
                if (System.currentTimeMillis() >= deadline) {
                    // Dropping the thread lock on timeout keeps a failed acquire from leaving the
                    // storage held.
                    local.unlock();
                    throw timeout();
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException | IOException ex) {
            if (local.getHoldCount() > held) local.unlock();
            throw new SqlException("SharedStorage", "The storage cannot be locked: " + OsUtils.messageOf(ex), ex);
        }
    }

    private SqlException timeout() {
        return new SqlException("SharedStorage", "Timed out waiting for the storage lock.");
    }

    private void unlock() throws SqlException {
        // Checking first gives a release by a thread that does not hold the lock a SqlException
        // rather than an IllegalMonitorStateException.
        check();
        try {
            if (fileLock != null && local.getHoldCount() == 1) {
                fileLock.release();
                fileLock = null;
            }
        } catch (IOException ex) {
            throw new SqlException("SharedStorage", "The storage lock cannot be released: " + OsUtils.messageOf(ex), ex);
        } finally {
            // In finally, so the thread lock is dropped even when releasing the file lock fails.
            local.unlock();
        }
    }
}
