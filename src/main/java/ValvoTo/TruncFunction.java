/*
 * TRUNC scalar function: cuts a numeric first argument toward zero to the given number of decimal
 * places (default 0) and returns a BigDecimal. A null first argument returns null. Strings,
 * doubles, floats and integral boxes are converted to BigDecimal first; any other type raises a
 * function error.
 */
package ValvoTo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TruncFunction extends ScalarFunction 
{
	public TruncFunction()
	{
		super("TRUNC", 3, 1, 2);
	}
	
	@Override
	public Object evaluate(EvalContext context, Object[] argValues) throws Exception
	{
		checkArguments(argValues);
		if (isNull(argValues[0])) return null;
		int decimals = 0;
		if (argValues.length > 1)
        	decimals = NumberUtil.toInt(argValues[1], 0);
		
		BigDecimal value;
		if (argValues[0] instanceof BigDecimal)
    	    value = (BigDecimal)argValues[0];
		else if (argValues[0] instanceof java.lang.String)
    	    value = new BigDecimal((String)argValues[0]);
		else if (argValues[0] instanceof Double)
    	    value = BigDecimal.valueOf((Double)argValues[0]);
    	else if (argValues[0] instanceof Float)
    	    value = new BigDecimal(((Float)argValues[0]).toString());
    	else if (argValues[0] instanceof Long)
    	    value = new BigDecimal((Long)argValues[0]);
    	else if (argValues[0] instanceof Integer)
    	    value = new BigDecimal((Integer)argValues[0]);
    	else if (argValues[0] instanceof Short)
    	    value = new BigDecimal((Short)argValues[0]);
    	else
    		 throw FunctionError.create("Function", FunctionError.text("The parameter is not a numeric."));
		
    	// DOWN drops digits toward zero: 3.789 with 2 gives 3.78, and -3.789 gives -3.78. Negative
    	// decimals truncate left of the point: 1234 with -2 gives 1.2E+3.
    	return value.setScale(decimals, RoundingMode.DOWN);
	}


}
