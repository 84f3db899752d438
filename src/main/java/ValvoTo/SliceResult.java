package ValvoTo;

/**
 * A sliced statement as it runs: the combined query of its slices and the session it runs on.
 * The session's planner resolves the query when it runs, so none is bound here.
 */
class SliceResult extends ExecutionPlan {

	/**
	 * Create new instance.
	 * @param combined combined query of the slices
	 * @param session session the query runs on
	 */
	public SliceResult(InsertNode combined, Session session) {
		super(combined, null, session);
	}
}
