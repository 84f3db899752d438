package ValvoTo;

/**
 * Collects the sources of a FROM clause as they are: tables, nested queries and table functions.
 * A nested join is collected itself when keepNestedJoins is set, otherwise its own sources are.
 */
final class NoOpFilter implements TableMatcher {

    private final boolean keepNestedJoins;

    public NoOpFilter(boolean keepNestedJoins) {
        this.keepNestedJoins = keepNestedJoins;
    }

    @Override
    public PropertyPath createSource(PropertyPath source, SourceKind type) {
        return source;
    }

    @Override
    public boolean isApplicable(PropertyPath source, SourceKind type) {
        return type != SourceKind.NestedJoin || keepNestedJoins;
    }

    @Override
    public boolean shouldRecurse(PropertyPath source, SourceKind type) {
        return type == SourceKind.NestedJoin && !keepNestedJoins;
    }
}
