package ValvoTo;

/** A nested query kept as its plan inside an expression, until it is written back as a subquery. */
public class PlanExpression extends Expression {
    private final InsertNode plan;

    public PlanExpression(InsertNode plan) {
        this.plan = plan;
    }

    public InsertNode getPlan() { return plan; }

    @Override
    public void handle(QueryVisitor visitor) throws Exception {
        plan.accept(visitor);
    }

    @Override
    public Object clone() { return new PlanExpression((InsertNode) plan.clone()); }
}
