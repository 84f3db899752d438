package ValvoTo;

/**
 * CREATE VIEW name AS query: the view name is the parent.
 */
public class CreateViewStatement extends SelectStatement {

    private SqlNode query;

    public CreateViewStatement(DialectDef dialect) { super(dialect); }

    public SqlNode getQuery() { return query; }

    public void setQuery(SqlNode query) { this.query = query; }

    @Override
    public Object clone() {
        CreateViewStatement s = new CreateViewStatement(database);
        s.copyFrom(this);
        s.query = query == null ? null : (SqlNode) query.clone();
        return s;
    }
}
