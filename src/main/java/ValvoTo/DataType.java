/*
 * Holds the integer codes of value kinds, with their names, and serves as the base of a dialect's
 * column type. A column type keeps a definition text and the DialectDef it belongs to. Subclasses
 * say whether the type is textual or numeric, convert literals and make copies. The other methods
 * give default type names for a dialect to override.
 */
package ValvoTo;

/**
 * A database's column types, and the codes of the value types of the statement model.
 */
public abstract class DataType {

    /**
     * Each code is an index into NAMES, so a new code needs its name at the same position there.
     */
    public static final int UNKNOWN = 0;
    public static final int NULL = 1;
    public static final int STRING = 2;
    public static final int NUMBER = 3;
    public static final int BOOLEAN = 4;
    public static final int DATETIME = 5;
    public static final int BINARY = 6;

    private static final String[] NAMES = { "UNKNOWN", "NULL", "STRING", "NUMBER", "BOOLEAN", "DATETIME", "BINARY" };

    /**
     * A code out of range, such as -1 or 7, gives "UNKNOWN" rather than throwing.
     */
    public static String getName(int type) { return type >= 0 && type < NAMES.length ? NAMES[type] : "UNKNOWN"; }

    private String definition;
    private DialectDef config;

    public void setDefinition(String definition) { this.definition = definition; }

    public String getDefinition() { return definition; }

    public void setConfig(DialectDef config) { this.config = config; }

    public DialectDef getConfig() { return config; }

    public abstract boolean isTextual();

    public abstract boolean isNumeric();

    public boolean isQuoted() { return false; }

    public String getQuoteFormat() { return "%s"; }

    /**
     * Puts value in place of the %s of getQuoteFormat; with the default format the value comes
     * back unchanged, e.g. quote("a") gives "a".
     */
    public String quote(String value) { return String.format(getQuoteFormat(), value); }

    public abstract DialectDef getDelegate();

    /**
     * By default this is the text given to setDefinition, which is null until it is set.
     */
    public String getDeclaration() { return definition; }

    public String getTimestampType() { return "TIMESTAMP"; }

    public String getTimeType() { return "TIME"; }

    public String getDoubleType() { return "DOUBLE"; }

    public String getBigintType() { return "BIGINT"; }

    public String getIntegerType() { return "INT"; }

    public String getSmallintType() { return "SMALLINT"; }

    public String getBooleanType() { return "BOOLEAN"; }

    public String getClobType() { return "LONGTEXT"; }

    /**
     * e.g. getVarcharType(true, 16) gives "VARBINARY(16)" and getVarcharType(false, 16) gives
     * "VARCHAR(16)".
     */
    public String getVarcharType(boolean binary, int length) { return (binary ? "VARBINARY(" : "VARCHAR(") + length + ")"; }

    /** Converts a literal written for the source type; null when no conversion applies. */
    public abstract String convertLiteral(String literal, String source) throws Exception;

    protected int getMaxLength() { return 255; }

    protected abstract DataType copyType();

    /**
     * copyType builds the subclass's copy and only config is carried over here, so the definition
     * reaches the copy only if copyType sets it.
     */
    public DataType copy() {
        DataType t = copyType();
        t.config = config;
        return t;
    }
}
