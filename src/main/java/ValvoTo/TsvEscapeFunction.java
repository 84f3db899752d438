/*
 * Formatter that returns the attribute value escaped by DriverUtils.tsvEscape and ignores any
 * arguments. getInfo gives the fixed descriptor text for the tsvescape() formatter.
 */
package ValvoTo;

public class TsvEscapeFunction extends AttributeFormatter implements FunctionInfo {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | tsvescape()]' desc='Converts the attribute value to a TSV-escaped, single-line string.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A TSV-escaped version of the attribute value.'/></rsb:info>";
    }

    @Override
    public String format(String s, String[] arr) throws DataException {
        return DriverUtils.tsvEscape(s);
    }
}
