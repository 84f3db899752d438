/*
 * Holds the InsertNode query behind a subquery value. getQuery, getSource and getClause all return
 * that same field, visiting reports this node before walking the query, and cloning copies the
 * query as well as the node.
 */
package ValvoTo;

/**
 * A query used as a value: (SELECT ...), also the subquery of EXISTS, IN and ANY/ALL.
 */
public class SubqueryExpression extends ColumnNode {

    private InsertNode query;

    public SubqueryExpression(InsertNode query) { this(null, query); }

    public SubqueryExpression(String alias, InsertNode query) {
        super(alias, alias);
        this.query = query;
    }

    public InsertNode getQuery() { return query; }

    public InsertNode getSource() { return query; }

    public InsertNode getClause() { return query; }

    public void setQuery(InsertNode query) { this.query = query; }

    /**
     * Aliased only when an alias was given; the one-argument constructor leaves it null.
     */
    @Override
    public boolean isAliased() { return alias != null; }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitSource(this);
        // The node itself is visited first, then its query if one is set.
        if (query != null) query.accept(visitor);
    }

    @Override
    public Object clone() {
        // The query is cloned before copyFrom brings over the rest of the node's state.
        SubqueryExpression c = new SubqueryExpression(alias, query == null ? null : (InsertNode) query.clone());
        c.copyFrom(this);
        return c;
    }
}
