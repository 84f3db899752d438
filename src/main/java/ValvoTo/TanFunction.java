/*
 * Implements TAN: getHelp returns its descriptor text, and evaluate parses the first parameter as
 * a double and returns its tangent as a string.
 */
package ValvoTo;

public class TanFunction extends FunctionBase implements FunctionInfo {
  @Override
  public String getHelp() {
    return "<rsb:info title='TAN ( float_expression )' desc='Returns the tangent of the input expression.'><ns prefix=SqlMath        name=http://www.acme.example/formatters/string /><input name='float_expression' desc='The expression of type float.' required='true' /><output desc='The tangent of the input expression.' xs:type='double'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] params) throws SqlException {
    if (params.length < 1){
      throw FunctionArgError.create("TAN", "You must set one parameter.");
    } else {
      double[] angle = new double[1];
      // Extra parameters are ignored, and an unparsable first parameter is passed to
      // reportInvalid.
      if (!NumberParser.tryParse(params[0], angle)) {
        NumberParser.reportInvalid("TAN", params[0]);
      }

      // Math.tan takes radians; an input of "0" returns "0.0".
      return Double.toString(Math.tan(angle[0]));
    }
  }
}
