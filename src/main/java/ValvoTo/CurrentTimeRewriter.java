/*
 * Replaces a CURTIME or CURRENT_TIME call that has no arguments with a DATE_FORMAT call. matches
 * picks out the nodes, and rewrite, which casts its input to FunctionCall, builds the replacement.
 */
package ValvoTo;

/** Rewrites CURTIME() and CURRENT_TIME() as DATE_FORMAT(CURRENT_TIMESTAMP, '%H:%i:%s'). */
final class CurrentTimeRewriter implements Rewriter {	
	
	/**
	 * Argument list built once in the static block and handed to every DATE_FORMAT node this
	 * rewriter creates.
	 */
	private static final NodeList<SqlExpr> TIME_FORMATS = new NodeList<SqlExpr>();
	private static final String CURTIME = "CURTIME";
	private static final String CURRENT_TIME = "CURRENT_TIME";
	static {
		// build ast here
		TIME_FORMATS.add(new FunctionCall("CURRENT_TIMESTAMP", new NodeList<SqlExpr>()));
		TIME_FORMATS.add(new ColumnRef(new ConstantValue(DataType.STRING, "%H:%i:%s")));
	}
	
	@Override
	public SqlExpr rewrite(ColumnNode col) throws Exception {
		FunctionCall orig = (FunctionCall)col;
		// Carrying the alias over keeps the column name the query gave the original call.
		if (orig.isAliased()) {			
			return new FunctionCall("DATE_FORMAT", orig.getAliasName(), TIME_FORMATS);
		}
		else
			return new FunctionCall("DATE_FORMAT", TIME_FORMATS);		
	}

	@Override
	public boolean matches(ColumnNode col) {
		if (!(col instanceof FunctionCall)) return false;
		FunctionCall fc = (FunctionCall)col;
		// A call with any argument is left alone.
		return (OsUtils.namesEqual(CURTIME, fc.getName()) || OsUtils.namesEqual(CURRENT_TIME, fc.getName())) && 0 == fc.getArguments().size();  
	}

}
