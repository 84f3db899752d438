package ValvoTo;

/**
 * How generated SQL writes identifiers and parameters: the quoting pattern of a name (%s is the
 * name, e.g. "[%s]" or "`%s`"), the parameter marker (@name style "@" or positional "?") and
 * how the source stores unquoted identifiers.
 */
public class ParamContext implements Cloneable {
    /** The engine's own syntax: [name] and @name parameters. */
    public static final ParamContext DEFAULT = new ParamContext("[%s]", "@", true, false, true, false, false);
    /** The engine's syntax with positional ? parameters. */
    public static final ParamContext PARAMETERIZED = new ParamContext("[%s]", "?", true, false, true, false, false);
    public static final ParamContext oracleDefaults = new ParamContext("\"%s\"", "?", true, false, true, true, false);

    private String quoteFormat, parameterMarker;
    private boolean quoteNames, storesLowerCaseIdentifiers, supportsSchemas, storesUpperCaseIdentifiers, namedParameters;

    public ParamContext(String quoteFormat, String parameterMarker, boolean quoteNames, boolean storesLowerCaseIdentifiers,
                        boolean supportsSchemas, boolean storesUpperCaseIdentifiers, boolean namedParameters) {
        this.quoteFormat = quoteFormat;
        this.parameterMarker = parameterMarker;
        this.quoteNames = quoteNames;
        this.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
        this.supportsSchemas = supportsSchemas;
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
        this.namedParameters = namedParameters;
    }

    /** The name in the quoting pattern; the name's own quote characters are escaped by the caller. */
    public String quote(String name) {
        return quoteFormat.replace("%s", name);
    }

    public String getQuoteFormat() { return quoteFormat; }

    public String getParameterMarker() { return parameterMarker; }

    public void setParameterMarker(String marker) { this.parameterMarker = marker; }

    public boolean isQuoteNames() { return quoteNames; }

    public boolean isSupportsSchemas() { return supportsSchemas; }

    public boolean isNamedParameters() { return namedParameters; }

    public boolean storesLowerCaseIdentifiers() { return storesLowerCaseIdentifiers; }

    public void setStoresLowerCaseIdentifiers(boolean value) { this.storesLowerCaseIdentifiers = value; }

    public boolean storesUpperCaseIdentifiers() { return storesUpperCaseIdentifiers; }

    public void setStoresUpperCaseIdentifiers(boolean value) { this.storesUpperCaseIdentifiers = value; }

    @Override
    public ParamContext clone() {
        try {
            return (ParamContext) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
