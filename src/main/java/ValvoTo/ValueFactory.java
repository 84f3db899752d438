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

}
