package ValvoTo;

/** Builds join chains: each table carries the join that follows it. */
final class TableJoins {
    private TableJoins() {
    }

    /**
     * A copy of the table with the join (null for none) chained at the end of the joins the table
     * already heads; the other parts are kept.
     */
    static TableRef attach(PropertyPath table, JoinClause join) {
        JoinClause own = table.getHandler();
        if (own != null && join != null) join = new JoinInfo(own.getType(), attach(own.getTable(), join), own.getCondition());
        else if (own != null) join = own;
        return new TableRef(table.getSchema(), table.getTable(), table.getName(), table.getAlias(), join, table.getParent(),
                table.getQuery(), table.getContext(), table.getPolicy(), table.getLimit());
    }
}
