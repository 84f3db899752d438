package ValvoTo;

/** A subquery with one select item used as a single value. */
public class ScalarSubqueryNode extends SubqueryExprNode {
    public ScalarSubqueryNode(SubqueryExpression subquery, String alias, Node parent, boolean inWhere, Session session,
                              SessionContext2 scope) {
        super(subquery, alias, parent, inWhere, session, scope);
    }
}
