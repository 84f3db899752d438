/*
 * Turns a CURTIME call with no arguments into CURRENT_TIME through replaceFunction, leaving calls
 * with arguments unchanged.
 */
package ValvoTo;

/**
  * rewrite CURTIME() without arguments
  * 
  * to CURRENT_TIME
  *
 **/
class CurTimeRewriter extends FunctionRewriteBase implements ExpressionRewriter {
	private static final String CURTIME_NAME = "CURTIME";
	
	@Override
	public SqlExpr rewriteCurrentTime(ColumnExpression node) throws Exception {
		// The cast is unchecked, so a node that is not a FunctionCall throws here.
		NodeList args = ((FunctionCall) node).getArguments();
		
		if (args.size() == 0) {
			return replaceFunction("CURRENT_TIME", args, (FunctionCall) node);
		}
		
		return node;
	}

	@Override
	public boolean isCurTimeFunction(ColumnExpression node) {
		return isFunctionNamed(CURTIME_NAME, node);
	}

}
