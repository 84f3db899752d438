package ValvoTo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Table, array copy and monitor helpers of the SSH, SFTP and TLS code. The wait and notify
 * helpers take the lock themselves, so callers may or may not already hold it.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void put(Map map, Object key, Object value) {
        map.put(key, value);
    }

    public static void store(Map map, Object key, Object value) {
        put(map, key, value);
    }

    public static void addToMap(Map map, Object key, Object value) {
        put(map, key, value);
    }


    public static Object get(Map map, Object key) {
        return key == null ? null : map.get(key);
    }

    public static Object lookup(Map map, Object key) {
        return get(map, key);
    }

    public static int size(Map map) {
        return map.size();
    }

    /** The keys as they are now, so the caller may remove entries while it walks them. */
    public static KeyEnumerator keys(Map map) {
        return new KeyEnumerator(new ArrayList<Object>(map.keySet()));
    }

    public static void copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    public static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        copyBytes(src, srcOffset, dst, dstOffset, length);
    }

    /** Waits on lock at most millis ms; an interrupt ends the wait and stays set on the thread. */
    public static void waitFor(Object lock, long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void waitLock(Object lock, long millis) {
        waitFor(lock, millis);
    }

    /** Wakes every thread waiting on lock. */
    public static void notifyAllWaiters(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void notifyLock(Object lock) {
        notifyAllWaiters(lock);
    }

    public static void wake(Object lock) {
        notifyAllWaiters(lock);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    public static String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
