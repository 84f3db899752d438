/*
 * Attribute formatter that raises the numeric attribute value to the power given by its first
 * parameter, defaulting to 2, and supplies its own help XML.
 */
package ValvoTo;

public class PowerFunction extends AttributeFormatter implements FunctionInfo {
  @Override
  public String getHelpXml() {
    return "<rsb:info title='[rss:attr | " + DriverUtils.getDisplayName(this)
        + "([value])]' desc='Returns the numeric attribute value raised to the power specified by the parameter value.'>"
        + "<ns prefix=Math             name=http://www.vendor.example/formatters/math />"
        + "<input name='value' desc='The optional power to raise the attribute value to. Default is 2.' default='2' />"
        + "<output desc='Result of raising the attribute value to the specified power.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String value, String[] parameters) throws SqlException {
    double power = 2;
    // Only the first parameter is read. With no parameters, the value "3" gives Math.pow(3, 2) =
    // 9.0 before formatting.
    if (parameters != null && parameters.length > 0) {
      power = DriverUtils.parseDouble(parameters[0], 2.0);
    }

    double baseNumber = DriverUtils.parseDouble(value, 0.0);
    double result = Math.pow(baseNumber, power);

    // return result
    return DriverUtils.formatDouble(result);
  }
}
