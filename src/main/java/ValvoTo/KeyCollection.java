package ValvoTo;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys by name (a key's Id or KeyName); a key without a name is kept under "".
 */
class KeyCollection {
    private final Map<String, Key> keys = new LinkedHashMap<>();

    public void add(String name, Key key) {
        keys.put(name == null ? "" : name, key);
    }

    public Key get(String name) {
        return keys.get(name == null ? "" : name);
    }

    public int count() {
        return keys.size();
    }

    /** The only key held, or null when there are none or several. */
    public Key single() {
        return keys.size() == 1 ? keys.values().iterator().next() : null;
    }

    public void clear() {
        keys.clear();
    }
}
