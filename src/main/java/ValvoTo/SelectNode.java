package ValvoTo;

/**
 * An UPDATE as the engine runs it: the SET columns, the WHERE filter and the target table of
 * UpdateStatement, with the tables the rows come from (MySQL's multi-table UPDATE t1, t2 or a
 * joined target) and, when the rows come from a query, that query.
 */
public class SelectNode extends UpdateStatement {

    private NodeList<PropertyPath> tables;
    private SelectQuery sourceQuery;

    public SelectNode(DialectDef dialect) {
        super(dialect);
    }

    /** The source tables; the target table alone when none were set. */
    public NodeList<PropertyPath> getTables() {
        if (tables != null) return tables;
        NodeList<PropertyPath> list = new NodeList<PropertyPath>();
        if (getParent() != null) list.add(getParent());
        return list;
    }

    public void setTables(NodeList<PropertyPath> tables) {
        this.tables = tables;
        if (tables != null && !tables.isEmpty()) setParent(tables.get(0));
    }

    /** The join that follows the target table, null when it has none. */
    public JoinClause getJoin() {
        return getParent() == null ? null : getParent().getHandler();
    }

    /** The query the rows come from: set, or the nested query of the target table. */
    public SelectQuery getSourceQuery() {
        if (sourceQuery != null) return sourceQuery;
        PropertyPath p = getParent();
        return p != null && p.getQuery() instanceof SelectQuery ? (SelectQuery) p.getQuery() : null;
    }

    public void setSourceQuery(SelectQuery query) {
        this.sourceQuery = query;
    }

    public SelectQuery getSubquery() {
        return getSourceQuery();
    }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        super.accept(visitor);
        if (tables != null) {
            for (int i = 1; i < tables.size(); i++) tables.get(i).accept(visitor);
        }
        if (sourceQuery != null) sourceQuery.accept(visitor);
    }

    @Override
    public Object clone() {
        SelectNode s = new SelectNode(database);
        s.copyFrom(this);
        s.tables = tables == null ? null : new NodeList<PropertyPath>(tables);
        s.sourceQuery = sourceQuery == null ? null : (SelectQuery) sourceQuery.clone();
        return s;
    }
}
