/*
 * Wraps a query as an EXISTS condition. The field is typed Plan but is read back, cloned and
 * printed as an InsertNode, and visitors see only the condition, not the query inside it.
 */
package ValvoTo;

/**
 * EXISTS (subquery) used as a condition.
 */
public class SubqueryNode extends ConditionExpr {

    private final Plan query;

    public SubqueryNode(Plan query) {
        this.query = query;
    }

    public InsertNode getQuery() {
        return (InsertNode) query;
    }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitClause(this);
    }

    @Override
    public Object clone() {
        return new SubqueryNode(query == null ? null : (Plan) ((InsertNode) query).clone());
    }

    @Override
    public String toString() {
        return "EXISTS (" + query + ")";
    }
}
