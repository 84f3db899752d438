/*
 * Formatter that splits an attribute by a delimiter and returns one token chosen by a 1-based
 * index. describe returns the markup that documents its two inputs and its output.
 */
package ValvoTo;

public class SplitFunction extends AttributeFormatter implements FunctionInfo {
	public SplitFunction() {
		super();
	}
	
	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + OsUtils.nameOf(this) + "(delimiter, integer_index" +
				")]' desc='Splits the string represented by the attribute value into tokens delimited by the first parameter and returns the token at the index specified by the second parameter; counts from the left.'>" +
				"<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
				"<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />" +
				"<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />" +
				"<output desc='The requested token.'/>" +
				"</rsb:info>";
	}

	@Override
	public String format(String attribute, String[] args)
			throws SqlException {
		// Fewer than two arguments is an error, not a default.
		if (args.length < 2) {
			throw new SqlException(OsUtils.nameOf(this), "You must set two parameters.");
		}
	
		// A non-numeric index falls back to 1, the first token.
		int index = OsUtils.toIntOr(args[1], 1);
		if (index == 0 || OsUtils.isBlank(attribute)) return "";
		// A blank delimiter defaults to a single space.
		String delim = OsUtils.isBlank(args[0]) ? " " : args[0];
		String[] splits = OsUtils.splitWith(attribute, false, delim);
		int len = splits.length;
		// Negative indexes count from the end. For "a,b,c" split on ",", index 2 gives "b", -1
		// gives "c", and 4 or -4 gives "".
		if (index >= 1 && index <= len)
			index -= 1;
		else {
			if (index < 0 && (len + index >= 0)) 
				index = len + index;			
			else
				return "";
		}
		return splits[index];
	}

}
