/*
 * Represents an EXISTS or IN subquery condition as a plan column named "SUBQUERY", holding the
 * subquery, its handlers, session and scope. It reports itself as a subquery that is neither a
 * column reference nor a constant. Copies keep every field but the parent.
 */
package ValvoTo;

import java.util.List;

/** An EXISTS / IN subquery condition held as a column of the plan; its columns come from the handlers. */
public class ConditionExpr2Placeholder extends BaseColumnNode implements AtomicNode {
    private final List<Handler> handlers;
    private final SubqueryExpression subquery;
    private final Session session;
    private final SessionContext2 scope;

    public ConditionExpr2Placeholder(List<Handler> handlers, SubqueryExpression subquery, String alias, Node parent,
                                     boolean inWhere, Session session, SessionContext2 scope) {
        super("SUBQUERY", alias, parent);
        this.handlers = handlers;
        this.subquery = subquery;
        this.session = session;
        this.scope = scope;
        // Only a condition in WHERE sets the clause here; otherwise the base constructor's clause
        // stays.
        if (inWhere) setClause(CLAUSE_WHERE);
    }

    public List<Handler> getHandlers() { return handlers; }

    public SubqueryExpression getSubquery() { return subquery; }

    @Override
    public boolean isSubquery() { return true; }

    /**
     * A null or empty handler list means uncorrelated.
     */
    @Override
    public boolean isCorrelated() { return handlers != null && !handlers.isEmpty(); }

    @Override
    public boolean isColumnRef() { return false; }

    @Override
    public boolean isConstant() { return false; }

    @Override
    protected BaseColumnNode copyExpr() {
        // The copy shares the same handler list and subquery objects, has no parent, and passes on
        // isInWhere().
        return new ConditionExpr2Placeholder(handlers, subquery, getAlias(), null, isInWhere(), session, scope);
    }
}
