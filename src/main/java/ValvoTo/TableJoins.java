package ValvoTo;

/** Builds join chains: each table carries the join that follows it. */
final class TableJoins {
    private TableJoins() {
    }

    /** A copy of the table with the join (null for none) chained after it; the other parts are kept. */
    static TableRef attach(PropertyPath table, JoinClause join) {
        return new TableRef(table.getSchema(), table.getTable(), table.getName(), table.getAlias(), join, table.getParent(),
                table.getQuery(), table.getContext(), table.getPolicy(), table.getLimit());
    }
}
