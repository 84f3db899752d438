/*
 * Implements the ATAN scalar function: a null argument gives null, otherwise the argument is
 * converted to double and its arc tangent goes through toResult.
 */
package ValvoTo;

/**
 * Inverse Tangent scalar function. Deterministic.
 * 
 */
public class AtanFunction extends ScalarFunction
{

	public AtanFunction()
	{
		super("ATAN", 8, 1, 1);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws Exception
	 */
	@Override
	public Object evaluate(EvalContext context, Object args[]) throws Exception
	{
		checkArguments(args);
		if (isNull(args[0]))
		{
			return null;
		}
		double value = converter.toDouble(args[0], 0.0);
		return toResult(Math.atan(value));
	}
}
