package ValvoTo;

import java.util.List;

/** A subquery that reads columns of the outer query; the handlers route the outer values into it. */
public class CorrelatedSubqueryNode extends SubqueryExprNode {
    private final boolean nested;
    private final List<Handler> handlers;

    public CorrelatedSubqueryNode(boolean nested, List<Handler> handlers, SubqueryExpression subquery, String alias,
                                  Node parent, boolean inWhere, Session session, SessionContext2 scope) {
        super(subquery, alias, parent, inWhere, session, scope);
        this.nested = nested;
        this.handlers = handlers;
    }

    public boolean isNested() { return nested; }

    public List<Handler> getHandlers() { return handlers; }

    @Override
    public boolean isCorrelated() { return true; }
}
