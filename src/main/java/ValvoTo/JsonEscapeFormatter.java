/*
 * Attribute formatter that JSON-escapes its input and describes itself through a fixed info markup
 * string.
 */
package ValvoTo;

public class JsonEscapeFormatter extends AttributeFormatter implements FunctionInfo {
   @Override
   public String getInfo() {
      return "<rsb:info title='[rss:attr | jsonescape()]' desc='Converts the attribute value to a JSON-escaped, single-line string.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='A JSON-escaped version of the attribute value.'/></rsb:info>";
   }

   @Override
   public String format(String requestScope, String[] values) throws SqlException {
      // Only the first argument is escaped; the values array is not read.
      return OsUtils.jsonEscape(requestScope);
   }
}
