package ValvoTo;

/**
 * Evaluates the fallback expression only if the primary expression (the condition)
 * evaluates to true or to a value that converts to true.
 */
final class FallbackExpression extends AbstractExpression {

	/**
	 * Marker value returned when the condition does not hold.
	 */
	public final static Object NO_VALUE = new Object();

	/**
	 * The main expression.
	 */
	private final EvaluableExpression primary;

	/**
	 * The fallback expression.
	 */
	private final EvaluableExpression fallback;

	/**
	 * Constructor.
	 * 
	 * @param primary the main expression.
	 * @param fallback the fallback expression.
	 */
	public FallbackExpression(EvaluableExpression primary, EvaluableExpression fallback) {
		this.primary = primary;
		this.fallback = fallback;
	}

	public EvaluableExpression getPrimary() {
		return this.primary;
	}

	public EvaluableExpression getFallback() {
		return this.fallback;
	}

	@Override
	public Object evaluate(EvaluationContext ctx, ResultCursor rowLoader) throws Exception {
		Object result = null;
		Object cond = this.primary.evaluate(ctx, rowLoader);
		// A Boolean true skips the converter. Any other value is converted, and unconvertible
		// values count as false.
		if (cond instanceof Boolean && (Boolean)cond) {
			result = this.fallback.evaluate(ctx, rowLoader);
		}
		else if (ctx.getConverter().toBoolean(cond, false)) {
			result = this.fallback.evaluate(ctx, rowLoader);
		}
		else {
			// Callers must compare the result against NO_VALUE by identity, because the fallback
			// result may itself be null.
			result = NO_VALUE;
		}

		return result;
	}

	@Override
	public ValueType getValueType(EvaluationContext ctx) throws Exception {
		// Only consider the result from the second expression.
		return this.fallback.getValueType(ctx);
	}
}
