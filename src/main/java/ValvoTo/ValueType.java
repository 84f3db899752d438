package ValvoTo;

/** The kind of value that an evaluable expression gives. */
public enum ValueType {
    NULL, BOOLEAN, NUMBER, STRING, DATE, BINARY, ANY;

    /** The kind of a Java value. */
    public static ValueType of(Object v) {
        if (v == null) return NULL;
        if (v instanceof Boolean) return BOOLEAN;
        if (v instanceof Number) return NUMBER;
        if (v instanceof CharSequence) return STRING;
        if (v instanceof java.util.Date || v instanceof java.time.temporal.Temporal) return DATE;
        if (v instanceof byte[]) return BINARY;
        return ANY;
    }
}
