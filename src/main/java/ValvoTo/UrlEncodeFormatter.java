package ValvoTo;

/**
 * The UrlEncodeFormatter class takes the attribute's data and returns it as an url encoded string.
 */
public class UrlEncodeFormatter extends AttributeFormatter implements FunctionInfo {
    /**
     * Returns the description of the formatter.
     *
     * @return the description of the formatter.
     */
    @Override
    public String getInfo() {
        // Advertises usage as [rss:attr | urlencode()] and describes the output.
        return "<rsb:info title='[rss:attr | urlencode()]' desc='Converts the attribute value to a URL encoded string.'>" +
                "<ns prefix=HTML             name=http://www.vendor.example/formatters/html /><output desc='The result of URL encoding.'/></rsb:info>";
    }

    /**
     * Formats an attribute's data.
     *
     * @param data Attribute data
     * @param args Formatter arguments
     * @return The formatted string.
     */
    @Override
    public String format(String data, String[] args) throws DataException {
        // Formatter arguments are ignored; the whole value is passed to OsUtils.urlEncode.
        return OsUtils.urlEncode(data);
    }
}
