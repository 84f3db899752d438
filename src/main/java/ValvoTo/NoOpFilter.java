package ValvoTo;

/**
 * Collects the sources of a FROM clause: tables, nested queries and table functions, each on its
 * own, without the join that follows it in the chain. A nested join is collected itself when
 * keepNestedJoins is set, otherwise its own sources are.
 */
final class NoOpFilter implements TableMatcher {

    private final boolean keepNestedJoins;

    public NoOpFilter(boolean keepNestedJoins) {
        this.keepNestedJoins = keepNestedJoins;
    }

    @Override
    public PropertyPath createSource(PropertyPath source, SourceKind type) {
        if (!source.hasHandler()) return source;
        return new TableRef(source.getSchema(), source.getTable(), source.getName(), source.getAlias(), null, source.getParent(),
                source.getQuery(), source.getContext(), source.getPolicy(), source.getLimit());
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
