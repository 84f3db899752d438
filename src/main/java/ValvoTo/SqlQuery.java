package ValvoTo;

/**
 * A CACHE command: the cache table (the parent) and the statement whose rows fill it. Written as
 * CACHE table statement.
 */
public class SqlQuery extends SqlNode {

    private SqlNode statement;

    public SqlQuery(DialectDef dialect) { super(dialect); }

    public SqlNode getStatement() { return statement; }

    public void setSelect(SqlNode statement) { this.statement = statement; }

    public PropertyPath getTable() { return parent; }

    public void setTable(PropertyPath table) { this.parent = table; }

    @Override
    public void accept(QueryVisitor visitor) throws Exception {
        visitor.visitNode(this);
        if (statement != null) statement.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlQuery q = new SqlQuery(database);
        q.copyFrom(this);
        q.statement = statement == null ? null : (SqlNode) statement.clone();
        return q;
    }
}
