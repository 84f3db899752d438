/*
 * Turns a plan expression met in the COLUMNS clause into a subquery over its plan; all other
 * values follow the base rewriter.
 */
package ValvoTo;

public class ColumnTableRewriter extends QueryRewriter {

	@Override
	protected Expression rewriteValue(Expression expression) throws Exception {
		if (expression instanceof PlanExpression && clauseContext == ClauseType.COLUMNS) {
			PlanExpression pe = (PlanExpression) expression;
			return new SubqueryExpression(pe.getPlan());
		}

		return super.rewriteValue(expression);
	}
}
