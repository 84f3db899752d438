package ValvoTo;

/**
 * Base of the query slicers: a query whose select list is longer than the slice size of its
 * SlicedQuery is split into slices of at most that many columns, which run as one combined query.
 */
abstract class QuerySlicer {

	/**
	 * Statement to slice.
	 */
	protected DataStatement opts;

	/**
	 * Query to slice, with its slice size.
	 */
	protected SlicedQuery query;

	/**
	 * Create new instance.
	 * @param opts statement to slice
	 * @param query query to slice
	 */
	public QuerySlicer(DataStatement opts, SlicedQuery query) {
		this.opts = opts;
		this.query = query;
	}

	/**
	 * Build the combined query of the slices of a statement.
	 * @param opts statement to slice
	 * @return the combined query, or null when the statement runs unsliced
	 * @throws Exception if the statement cannot be sliced
	 */
	protected abstract Plan sliceQuery(DataStatement opts) throws Exception;

	/**
	 * Slice the statement for a run on a session.
	 * @param connection session the combined query runs on
	 * @param bind statement bound to the session
	 * @param sliceAgain whether the combined query is sliced a second time
	 * @return the combined query to run, or null when the statement runs unsliced
	 * @throws Exception if the statement cannot be sliced
	 */
	protected SliceResult executeSliced(Session connection, SessionBinding bind, boolean sliceAgain) throws Exception {
		Plan combined = sliceQuery(opts);
		if (combined == null) return null;
		if (sliceAgain) {
			Command again = new Command(new NameParser((SqlNode) combined), opts.getCommand().getKind());
			Plan slicedAgain = sliceQuery(new DefaultStatement(null, again));
			if (slicedAgain != null) combined = slicedAgain;
		}
		return new SliceResult((InsertNode) combined, connection);
	}
}
