/*
 * Wraps a SubqueryExpression as a leaf of the planner tree and keeps the Session and
 * SessionContext2 it was built with, so later planning can reach the subquery's InsertNode and its
 * scope. It always reports itself as a subquery and never as a constant.
 */
package ValvoTo;

/** A subquery operand in the planner tree; the engine runs it through its own plan. */
public class SubqueryExprNode extends ExprNode implements AtomicNode {
    private final SubqueryExpression subquery;
    private final Session session;
    private final SessionContext2 scope;

    public SubqueryExprNode(SubqueryExpression subquery, String alias, Node parent, boolean inWhere, Session session,
                            SessionContext2 scope) {
        // A null alias becomes the name SUBQUERY.
        super(subquery, alias != null ? alias : "SUBQUERY", parent, false);
        this.subquery = subquery;
        this.session = session;
        this.scope = scope;
        // Only a subquery placed in WHERE sets a clause here; otherwise ExprNode's default clause
        // stands.
        if (inWhere) setClause(CLAUSE_WHERE);
    }

    public SubqueryExpression getSubquery() { return subquery; }

    public InsertNode getQuery() { return subquery.getQuery(); }

    public Session getSession() { return session; }

    public SessionContext2 getScope() { return scope; }

    @Override
    public boolean isSubquery() { return true; }

    @Override
    public boolean isConstant() { return false; }
}
