/*
 * Implements a string function returning the last N characters of its first argument, with help
 * markup for its two inputs.
 */
package ValvoTo;

/**
 * Implementation of the SQL RIGHT function.
 * 
 */
public class RightFunction extends FunctionBase implements FunctionInfo {
  @Override
public String getHelpXml() {
    return "<rsb:info title='RIGHT ( character_expression , integer_expression )' desc='Returns the right part of the string with the specified number of characters.'>" +
        "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
        "<input name='character_expression' desc='The character expression.' required='true' />" +
        "<input name='integer_expression' desc='The positive integer that specifies how many characters of the character expression will be returned.' required='true' />" +
        "<output desc='The substring.'/>" +
        "</rsb:info>";
  }

  @Override
public String evaluate(String[] parameters) throws DataException {
    if (parameters.length != 2) throw FunctionArgError.create("right", "You must set two parameters.", new Object[0]);
    if (parameters[0] == null) return null;
    String value = parameters[0];
    int position = -1;
    // An unparsable count leaves position at -1, so it fails the same check as a negative count.
    try {position = Integer.parseInt(parameters[1]);} catch (Exception ex) {}
    if (position < 0) throw FunctionArgError.create("right", "You must provide a positive number for the characters to count.", new Object[0]);
    // Math.max clamps the start at zero: for abcdef a count of 2 gives substring(4, 6), which is
    // ef, a count of 10 gives the whole string, and 0 gives an empty string.
    return value.substring(Math.max(0, value.length() - position), value.length());    
  }
}
