package ValvoTo;

/**
 * A string setting; clear makes it empty, never null.
 */
class StringProperty {
    private String value = "";

    public String get() {
        return value;
    }

    public void set(String v) {
        value = v == null ? "" : v;
    }

    public void clear() {
        value = "";
    }
}
