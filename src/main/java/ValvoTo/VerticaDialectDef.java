package ValvoTo;

/** Vertica's naming: names quoted with double quotes. */
public class VerticaDialectDef extends DialectDef {
    @Override
    public String getOpenQuote() { return "\""; }

    @Override
    public String getCloseQuote() { return "\""; }
}
