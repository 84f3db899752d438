/*
 * Evaluates SYSTEM_VARIABLE for a single name. Only @@ROWCOUNT is answered, using the row count of
 * the database's last result, and every other name yields null.
 */
package ValvoTo;

class SystemVariableFunction extends FunctionBase {
	public static final String NAME = "SYSTEM_VARIABLE"; 
	
	public SystemVariableFunction() {
		super(NAME, 4, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
		if (args == null || args.length <= 0) return null;
		ResultStats ap = null;
		if (ctx != null) {
			Database db = (Database)ctx.getDatabase();
			if (db != null) {
				ap = db.getLastResult();
			}
		}
		
		String arg = (String)args[0];
		if (arg.equalsIgnoreCase("@@ROWCOUNT")) {
			// A missing context, database or last result leaves cnt at -1, which returns null
			// instead of a count.
			int cnt = ap != null ? ap.getRowCount() : -1;
			return cnt > -1 ? Integer.valueOf(cnt) : null;
		} 
		
		return null;
	}
}
