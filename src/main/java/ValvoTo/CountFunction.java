/*
 * COUNT aggregate whose evaluate returns 1 on every call, ignoring the context and the parameters.
 */
package ValvoTo;

class CountFunction extends AggregateFunction {
	public CountFunction(boolean ignoreCase) {
		super("COUNT", 4, ignoreCase);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] parameters)
			throws Exception {
		return 1;
	}
}
