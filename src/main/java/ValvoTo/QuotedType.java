/*
 * Text data type that reports itself as textual and quoted, keeps its declaration as its
 * definition, and answers fixed SQL type names for timestamp, numeric, boolean, clob and varchar
 * columns. Dialect work goes to a lazily created GenericDialect bound to this type's config.
 */
package ValvoTo;

class QuotedType extends DataType {
    private DialectDef delegate;

    public QuotedType(String declaration) {
        setDefinition(declaration);
    }

    @Override
    public boolean isTextual() {
        return true;
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public boolean isQuoted() {
        return true;
    }

    @Override
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    @Override
    public String quote(String value) {
        String format = getQuoteFormat();

        // The first and last characters of the format serve as the quote characters, both a double
        // quote here, so abc becomes "abc" after escaping.
        value =
                IdentifierConverter.escape(value, "" + format.charAt(0), "" + format.charAt(format.length() - 1));

        return String.format(format, new Object[]{value});
    }

    @Override
    public DialectDef getDelegate() {
        // Created once, on the first call, with the config current at that time, and then reused.
        if (delegate == null) {
            GenericDialect def = new GenericDialect();
            def.setConfig(getConfig());

            delegate = def;
        }

        return delegate;
    }

    @Override
    public String getDeclaration() {
        return getDefinition();
    }

    @Override
    public String getTimestampType() {
        return "TIMESTAMP";
    }

    @Override
    public String getTimeType() {
        return "TIME";
    }

    @Override
    public String getDoubleType() {
        return "DOUBLE PRECISION";
    }

    @Override
    public String getBigintType() {
        return "BIGINT";
    }

    @Override
    public String getIntegerType() {
        return "INTEGER";
    }

    @Override
    public String getSmallintType() {
        return "SMALLINT";
    }

    @Override
    public String getBooleanType() {
        return "BOOLEAN";
    }

    @Override
    public String getClobType() {
        return "CLOB(4294967295)";
    }

    @Override
    public String getVarcharType(boolean binary, int length) {
        return "VARCHAR(" + length + ")";
    }

    @Override
    public String convertLiteral(String literal, String source) throws Exception {
        return null;
    }

    @Override
    protected int getMaxLength() {
        return 255;
    }

    /**
     * The copy shares the definition but not the delegate, which the copy creates on demand.
     */
    @Override
    protected DataType copyType() {
        return new QuotedType(getDefinition());
    }
}
