package ValvoTo;

/** Oracle's naming: names quoted as the parameter context says (double quotes by default). */
public class SqlTemplate extends DialectDef {
    private ParamContext paramContext = ParamContext.oracleDefaults;

    public void setParamContext(ParamContext context) {
        if (context != null) paramContext = context;
    }

    public ParamContext getParamContext() { return paramContext; }

    @Override
    public String getOpenQuote() {
        String f = paramContext.getQuoteFormat();
        return f.substring(0, f.indexOf("%s"));
    }

    @Override
    public String getCloseQuote() {
        String f = paramContext.getQuoteFormat();
        return f.substring(f.indexOf("%s") + 2);
    }

    /** Quotes names by the context's pattern (same as setParamContext). */
    public void useConfig(ParamContext context) { setParamContext(context); }
}
