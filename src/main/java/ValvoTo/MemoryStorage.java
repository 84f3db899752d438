package ValvoTo;

import java.util.HashMap;

/**
 * Entries kept in memory for the process; load and save have nothing to do.
 */
public class MemoryStorage implements StorageBackend {
    private final HashMap<String, StorageEntry> entries = new HashMap<String, StorageEntry>();

    public void load() { }

    public void save() { }

    public synchronized StorageEntry get(String name) { return entries.get(name); }

    public synchronized void put(String name, StorageEntry entry) {
        if (entry == null) entries.remove(name);
        else entries.put(name, entry);
    }
}
