package ValvoTo;

/**
 * Produces the result for a prepared request.
 */
interface ValueFactory {

	/**
	 * Return a ResponseResult for the given request.
	 *
	 * @param cmd Request to process.
	 *
	 * @return A ResponseResult.
	 *
	 * @throws Exception If any error occurs.
	 */
	public ResponseResult create(final PrepareRequest cmd) throws Exception;

	/** The key a set stores for value: its text, lower-cased unless caseSensitive. */
	static ValueFactory getInstance(boolean caseSensitive) {
		return new ValueFactory() {
			public ResponseResult create(PrepareRequest cmd) throws Exception {
				throw new SqlException("NotSupported", "This factory only makes set keys.");
			}

			@Override
			public Object create(Object value) {
				String text = value == null ? null : value.toString();
				return caseSensitive || text == null ? text : text.toLowerCase();
			}
		};
	}

	/** Makes the comparison key of a value; the default keeps it as it is. */
	default Object create(Object value) {
		return value;
	}

}
