/*
 * SIN function: requires exactly one argument, parses it as a double and returns the sine of that
 * angle in radians as a string.
 */
package ValvoTo;

public class SinFunction extends FunctionBase implements FunctionInfo {
  @Override
  public String getHelpXml() {
    return "<rsb:info title='SIN ( float_expression )' desc='Returns the trigonometric sine of the angle in radians.'>"
        + "<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />"
        + "<input name='float_expression' desc='The float expression specifying the angle in radians.' required='true' />"
        + "<output desc='The trigonometric sine.' xs:type='double'/>" + "</rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws SqlException {
    // validate parameters
    if (args.length != 1) {
      throw FunctionArgError.create("SIN", "You must set one parameter.", new Object[0]);
    }

    // parse arguments
    double[] _value = new double[1];
    if (!NumberParser.tryParse(args[0], _value)) {
      NumberParser.reportError("SIN", args[0]);
    }
    // Concatenation uses Double.toString, so an argument of "0" returns "0.0".
    return "" + Math.sin(_value[0]);
  }
}
