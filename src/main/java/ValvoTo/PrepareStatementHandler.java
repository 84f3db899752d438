/*
 * Serves a prepare request by finding cached statement state by its id, giving it a fresh
 * parameter-value array sized to its parameter list, and answering with a ResultStream built from
 * the request and session contexts.
 */
package ValvoTo;

final class PrepareStatementHandler extends StatementHandler {

	private final StatementCache statements;

	public PrepareStatementHandler(SessionContext sessionContext,
			RequestContext requestContext, StatementCache statements) {
		super(sessionContext, requestContext);
		this.statements = statements;
	}

	@Override
	public ResponseResult handle(PrepareRequest request) throws Exception {
		log.write(
				3,
				requestContext.getConnectionId(),
				PrepareRequest.describe(request.getType()) + " "
						+ request.getStatementId());

		PreparedStatementState statement = statements.find(request.getStatementId());
		// An unknown id fails with a DataException; no state is created for it.
		if (statement == null) {
			throw new DataException("Connection",
					LocalizedMessages.get("No prepared SQL statement."));
		}

		// Any values bound earlier are dropped, and every slot starts null.
		statement.parameterValues = new Object[statement.parameters.length];

		return new ResultStream(requestContext, sessionContext, false);
	}

}
