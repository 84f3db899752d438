package ValvoTo;

/**
 * The state a sequence's handlers share while one record is parsed; handlers keep values in it.
 */
class ParseContext {
    private final java.util.Hashtable values = new java.util.Hashtable();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
