package ValvoTo;

/**
 * Tells a TableCollector which sources of a FROM clause to collect, what to collect for each and
 * where to descend.
 */
public interface TableMatcher {
    /** The path collected for a source that isApplicable accepts. */
    PropertyPath createSource(PropertyPath source, SourceKind type);

    boolean isApplicable(PropertyPath source, SourceKind type);

    /** True to walk into a nested join's or nested query's own sources. */
    boolean shouldRecurse(PropertyPath source, SourceKind type);
}
