package ValvoTo;

/** Standard SQL naming: names quoted with double quotes. */
public class GenericDialect extends DialectDef {
    @Override
    public String getOpenQuote() { return "\""; }

    @Override
    public String getCloseQuote() { return "\""; }
}
