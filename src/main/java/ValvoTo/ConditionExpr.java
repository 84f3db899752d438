package ValvoTo;

/**
 * Base of the conditions of WHERE, HAVING and ON.
 */
public abstract class ConditionExpr extends AbstractRowProcessor {

    /** Conditions are always complete once parsed. */
    @Override
    public boolean isReady() { return true; }

    /** A condition has nothing to run on its own; it is evaluated by the plan that holds it. */
    @Override
    public void execute() throws Exception {
        throw new SqlException("ConditionExpr", "A condition cannot be executed on its own: " + this);
    }

    protected static Expression copy(Expression e) { return e == null ? null : (Expression) e.clone(); }

    protected static void visit(Expression e, QueryVisitor v) throws Exception {
        if (e instanceof AbstractRowProcessor) v.visitClause((AbstractRowProcessor) e);
        else if (e != null) e.handle(v);
    }
}
