package ValvoTo;

/**
 * Base of the SQL dialects: how a database quotes names. The default quotes with backticks, as
 * MySQL does.
 */
public class DialectDef {

    private DialectDef config;

    public void setConfig(DialectDef config) { this.config = config; }

    public DialectDef getConfig() { return config; }

    public String getOpenQuote() { return "`"; }

    public String getCloseQuote() { return "`"; }

    /** The name between the quotes, with a closing quote inside it doubled. */
    public String encodeIdentifier(String name, String open, String close) {
        if (name == null) return null;
        return open + (close.isEmpty() ? name : name.replace(close, close + close)) + close;
    }

    public String quoteIdentifier(String name) { return encodeIdentifier(name, getOpenQuote(), getCloseQuote()); }
}
