package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/** Names of the temporary tables the driver creates, unique per process, and which are in use. */
public final class TempTables {
    private static final Map<String, Boolean> IN_USE = new HashMap<String, Boolean>();
    private static int counter;

    private TempTables() {
    }

    /** A new name for a cache statement's work table, e.g. TEMP_CACHE_20261217051503_1. */
    public static synchronized String createName(Object owner, DateCalculator when) {
        return name("CACHE", when);
    }

    /** A new name for a replication's work table. */
    public static synchronized String newName(Object owner, DateCalculator when) {
        return name("REPL", when);
    }

    private static String name(String kind, DateCalculator d) {
        String stamp = String.format("%04d%02d%02d%02d%02d%02d", d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
        String n;
        do {
            n = "TEMP_" + kind + "_" + stamp + "_" + (++counter);
        } while (IN_USE.containsKey(n));
        return n;
    }

    /** Marks a name as taken; temporary ones are dropped by the server with the session. */
    public static synchronized void register(String name, boolean temporary) {
        IN_USE.put(name, temporary);
    }

    public static synchronized void release(String name) {
        IN_USE.remove(name);
    }

    public static synchronized boolean isRegistered(String name) {
        return IN_USE.containsKey(name);
    }

    /** The temporary table that stands in for a table during a multi-row update. */
    public static PropertyPath getTempTable(PropertyPath table) {
        return new PropertyPath("TEMP_" + table.getName());
    }
}
