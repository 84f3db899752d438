/*
 * Implements a one-argument ATAN function. getInfo returns a markup description of the signature,
 * and invoke checks for exactly one argument, parses it as a double and returns Math.atan of it as
 * text.
 */
package ValvoTo;

public class AtanFunction2 extends FunctionBase implements FunctionInfo 
{
	
	public AtanFunction2()
    {
    }
	
	@Override
	public String getInfo() 
	{
		return "<rsb:info title='ATAN ( float_expression )' desc='Returns the arc tangent, the angle in radians whose tangent is the specified float expression.'>" +
               "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />" +
               "<input name='float_expression' desc='The float expression that specifies the tangent of the angle to be returned.' required='true' />" +
	           "<output desc='The angle in radians.' xs:type='double'/>" +
               "</rsb:info>";
	}

	@Override
	public String invoke(String[] arguments) throws SqlException 
	{
		String output="";
		if(arguments.length!=1)
			throw FunctionArgError.build("ATAN", "You must set one parameter.");
		double[] arg=new double[1];
		// tryParse writes its result into the one-element array, and its boolean return decides
		// whether reportInvalid is called.
		if(!NumberParser.tryParse(arguments[0], arg))
			NumberParser.reportInvalid("ATAN", arguments[0]);
		output=""+Math.atan(arg[0]);
		return output;
	}
	
}
