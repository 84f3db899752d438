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

    /**
     * An identifier as the source reads it: a quoted one as it is, an unquoted one in the case the
     * source stores unquoted identifiers in.
     */
    public String format(String name) {
        if (name == null || name.isEmpty() || (quoteFormat != null && quoteFormat.length() > 2 && name.charAt(0) == quoteFormat.charAt(0))) return name;
        return storesUpperCaseIdentifiers ? name.toUpperCase(java.util.Locale.ROOT)
                : storesLowerCaseIdentifiers ? name.toLowerCase(java.util.Locale.ROOT) : name;
    }

    /** Whether unquoted identifiers are stored in one case, so names are converted to it. */
    public boolean isCaseConversion() { return storesUpperCaseIdentifiers || storesLowerCaseIdentifiers; }

    public void setStoresLowerCase(boolean value) { setStoresLowerCaseIdentifiers(value); }

    public void setStoresUpperCase(boolean value) { setStoresUpperCaseIdentifiers(value); }

    public void setStoreLowerCase(boolean value) { setStoresLowerCaseIdentifiers(value); }

    public void setStoreUpperCase(boolean value) { setStoresUpperCaseIdentifiers(value); }

    /** Whether unquoted identifiers are stored in upper case. */
    public boolean usesUpperCase() { return storesUpperCaseIdentifiers; }
}
