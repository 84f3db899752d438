package ValvoTo;

/** The set operator of a compound query. */
public enum SetOperation {
    UNION, UNION_ALL, EXCEPT, INTERSECT;

    /** The operator of its SQL text, e.g. "UNION ALL"; UNION when null. */
    public static SetOperation of(String text) {
        if (text == null) return UNION;
        String t = text.trim().toUpperCase().replaceAll("\\s+", "_");
        if (t.equals("UNION_DISTINCT")) return UNION;
        return valueOf(t);
    }
}
