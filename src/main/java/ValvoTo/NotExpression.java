/*
 * Wraps one condition in NOT: the constructor attaches a non-null operand to this expression, and
 * handle visits this node before its operand, so visitors see the NOT first.
 */
package ValvoTo;

/**
 * NOT condition.
 */
public class NotExpression extends ConditionExpr {

    private AbstractRowProcessor operand;

    public NotExpression(AbstractRowProcessor operand) {
        this.operand = operand;
        if (operand != null) operand.attach(this);
    }

    public AbstractRowProcessor getOperand() { return operand; }

    public AbstractRowProcessor getInner() { return operand; }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        visitor.visitClause(this);
        if (operand != null) operand.handle(visitor);
    }

    @Override
    public Object clone() { return new NotExpression((AbstractRowProcessor) copy(operand)); }
}
