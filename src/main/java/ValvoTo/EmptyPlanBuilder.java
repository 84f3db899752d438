/*
 * Plan builder whose createPlan returns null for every context.
 */
package ValvoTo;

class EmptyPlanBuilder extends AbstractPlanBuilder {
	public EmptyPlanBuilder(PlanContext context) {
		super(context);
	}

	@Override
	protected Plan createPlan(PlanContext context) throws Exception {
		return null;
	}
}
