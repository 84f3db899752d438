package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/** What has been resolved for a table path (its metadata and columns), shared by the path's copies. */
public class PathCache {
    private final Map<String, Object> entries = new HashMap<String, Object>();

    public synchronized Object get(String key) {
        return entries.get(key.toLowerCase());
    }

    public synchronized void put(String key, Object value) {
        entries.put(key.toLowerCase(), value);
    }
}
