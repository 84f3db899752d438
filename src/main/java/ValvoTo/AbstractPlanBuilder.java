package ValvoTo;

/** Builds the plan of a statement from what the planner may push to the server. */
abstract class AbstractPlanBuilder {
	protected final PlanContext context;

	protected AbstractPlanBuilder(PlanContext context) {
		this.context = context;
	}

	public PlanContext getContext() {
		return context;
	}

	/** The plan for this builder's context, or null when the builder makes none. */
	public Plan build() throws Exception {
		return createPlan(context);
	}

	protected abstract Plan createPlan(PlanContext context) throws Exception;
}
