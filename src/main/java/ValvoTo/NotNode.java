package ValvoTo;

/** NOT of one condition in the planner tree. */
public class NotNode extends ExprNode implements WrapperExpression {
    public NotNode(NotExpression expression, Node parent, JoinClause join, boolean inWhere) {
        super(expression, "NOT", parent, true);
        if (inWhere) setClause(CLAUSE_WHERE);
    }
}
