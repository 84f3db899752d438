/*
 * Rewrites query tree nodes before the superclass handles them. Column and table references are
 * rebuilt on whatever table SqlExecutor.resolveTable returns for the stored mode. INDEXOF calls
 * become INSTR minus 1 in both node paths.
 */
package ValvoTo;

public class IndexOfRewriter extends QueryInterceptor {

	
	private int mode = -1;
	
	public IndexOfRewriter(SqlExecutor connection, int mode, boolean isUpdateQuery, boolean inProcedure) {
		super(connection, isUpdateQuery, inProcedure);	
		this.mode = mode;
	}

	@Override
	protected ColumnExpression rewriteNode(ColumnExpression node) throws Exception {
		
		if (node instanceof ExpressionColumn && node.getTable() != null) {
			TableRef table = SqlExecutor.resolveTable(node.getTable(), mode);
			// Identity comparison: the node is rebuilt only when resolveTable returns a different
			// object.
			if (table != node.getTable()) {
				if (node instanceof ColumnRef2) {
					node = new ColumnRef2(table);
				} else if (node.isAliased()) {
					node = new ExpressionColumn(table, node.getName(), node.getAlias(), (Expression) node.getExpression());
				} else {
					node = new ExpressionColumn(table, node.getName(), (Expression) node.getExpression());
				}
			}
		} else if (node instanceof FunctionCall) {
			FunctionCall fc = (FunctionCall) node;
			if (DriverUtils.equalsIgnoreCase(fc.getName(), "INDEXOF")) {
				fc = new FunctionCall("INSTR", fc.getAlias(), fc.getArguments(), fc.isAliased(), fc.isDistinct());
				
				// Example: INDEXOF(s, x) becomes INSTR(s, x) - 1, so a position INSTR reports as 3
				// comes out as 2.
				PairExpression pe =	new PairExpression(Operator.MINUS, fc, new ColumnRef(DataType.NUMBER, "1"));
				// Returns without calling super.rewriteNode, so this method does not rewrite the
				// new call further.
				return new WrappedExpression(pe);
			}
		}
		
		return super.rewriteNode(node);
	}
	
	@Override
	protected TableRef rewriteExpression(TableRef node) throws Exception {
		
		TableRef table = SqlExecutor.resolveTable(node, mode);
		if (table != node) {
			return super.rewriteExpression(table);
		}
		
		return super.rewriteExpression(node);
		
	}

	@Override
	protected SqlExpr rewriteFunctionNode(SqlExpr node) throws Exception {
		
		
	if (node instanceof FunctionCall) {
		FunctionCall fc = (FunctionCall) node;
		if (DriverUtils.equalsIgnoreCase(fc.getName(), "INDEXOF")) {
			fc = new FunctionCall("INSTR", fc.getAlias(), fc.getArguments(), fc.isAliased(), fc.isDistinct());
			
			// Unlike rewriteNode, this returns the bare difference with no WrappedExpression
			// around it.
			return new PairExpression(Operator.MINUS, fc, new ColumnRef(DataType.NUMBER, "1"));
		}
	}
		
		return super.rewriteFunctionNode(node);
		
	}
	
}
