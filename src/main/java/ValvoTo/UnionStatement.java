package ValvoTo;

/**
 * Queries combined by UNION, UNION ALL, INTERSECT or EXCEPT, with an ORDER BY and LIMIT over the
 * whole result.
 */
public class UnionStatement extends InsertNode {

    private NodeList<InsertNode> queries = new NodeList<InsertNode>();
    /** The operator before each query after the first, e.g. "UNION ALL". */
    private NodeList<String> operators = new NodeList<String>();
    private NodeList<OrderItem> orderBy = new NodeList<OrderItem>();

    public UnionStatement(DialectDef dialect) {
        super(dialect);
    }

    public UnionStatement() {
        super(null);
    }

    /** Adds a query; operator is null for the first one. */
    public void addQuery(String operator, InsertNode query) {
        if (!queries.isEmpty()) operators.add(operator);
        queries.add(query);
    }

    public NodeList<InsertNode> getQueries() { return queries; }

    public NodeList<String> getOperators() { return operators; }

    @Override
    public NodeList<OrderItem> getOrderBy() { return orderBy; }

    @Override
    public void setOrderBy(NodeList<OrderItem> orderBy) { this.orderBy = orderBy; }

    /** The columns of the result: those of the first query. */
    @Override
    public NodeList<ColumnNode> getColumns() {
        return queries.isEmpty() ? new NodeList<ColumnNode>() : queries.get(0).getColumns();
    }

    @Override
    public PropertyPath getParent() {
        return parent != null || queries.isEmpty() ? parent : queries.get(0).getParent();
    }

    public void setTable(PropertyPath table) { setParent(table); }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
        for (InsertNode q : queries) q.accept(visitor);
    }

    @Override
    public Object clone() {
        UnionStatement s = new UnionStatement(null);
        s.copyFrom(this);
        return s;
    }

    @Override
    protected void copyFrom(SqlNode source) {
        super.copyFrom(source);
        if (!(source instanceof UnionStatement)) return;
        UnionStatement src = (UnionStatement) source;
        queries = new NodeList<InsertNode>();
        for (InsertNode q : src.queries) queries.add((InsertNode) q.clone());
        operators = new NodeList<String>(src.operators);
        orderBy = new NodeList<OrderItem>();
        for (OrderItem o : src.orderBy) orderBy.add((OrderItem) o.clone());
    }
}
