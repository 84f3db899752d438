/*
 * Formatter that picks between two caller values depending on whether the attribute is null, and
 * returns its usage text as documentation.
 */
package ValvoTo;

public class AttributeDefaultFunction extends FormatterBase implements FunctionInfo {
	@Override
	public String getDocumentation() {
        return "<rsb:info title='[rss:attr | def([notexists][, exists])]' desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/><input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/><output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/></rsb:info>";
	}

	@Override
	public String evaluate(String attr, String[] parms) throws SqlException {
		// With fewer than two parameters the original value is kept; for example, attr "x" with
		// parms {"a"} gives "x".
		String valueIfPresent = parms.length < 2 ? attr : parms[1];
		// A null attribute yields the first parameter, or "" when none is given; for example,
		// parms {"a","b"} gives "a".
		return attr == null ? (parms.length < 1 ? "" : parms[0]) : valueIfPresent;
	}
}
