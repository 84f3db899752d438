package ValvoTo;

import java.math.BigDecimal;

/**
 * A typed value: one of the DataType codes and the value itself. Also serves as the type of an
 * expression, in which case the value may be null.
 */
public class ConstantValue {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final int type;
    private final Object value;
    private final String format;

    public ConstantValue(int type, Object value) { this(type, value, null); }

    /** format: the date pattern the text of a DATETIME value is written in. */
    public ConstantValue(int type, Object value, String format) {
        this.type = type;
        this.value = value;
        this.format = format;
    }

    public static ConstantValue empty() { return new ConstantValue(DataType.UNKNOWN, null); }

    public static ConstantValue nullValue() { return new ConstantValue(DataType.NULL, null); }

    public static ConstantValue getTrue() { return new ConstantValue(DataType.BOOLEAN, Boolean.TRUE); }

    public int getType() { return type; }

    public int getBaseType() { return type; }

    public String getTypeName() { return DataType.getName(type); }

    public String getFormat() { return format; }

    /** Whether the value may be NULL; for an unknown type the given default. */
    public boolean allowsNull(boolean dflt) { return type == DataType.UNKNOWN || type == DataType.NULL ? dflt : value == null; }

    public Object getValue() { return value; }

    public boolean isNull() { return value == null; }

    /**
     * A value as text: dates in pattern (or yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd HH:mm:ss by their type) in
     * the time zone, decimals without exponent, null as null.
     */
    public static String format(Object v, String pattern, java.util.TimeZone zone, java.util.Locale locale) {
        if (v == null) return null;
        if (v instanceof ConstantValue) return ((ConstantValue) v).asString(null);
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (!(v instanceof java.util.Date)) return v.toString();
        String p = pattern != null ? pattern : v instanceof java.sql.Date ? "yyyy-MM-dd" : v instanceof java.sql.Time ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p, locale == null ? java.util.Locale.ROOT : locale);
        if (zone != null) f.setTimeZone(zone);
        return f.format((java.util.Date) v);
    }

    public String asString(String dflt) { return value == null ? dflt : String.valueOf(value); }

    /** The value as text, dflt for NULL. */
    public String render(String dflt) { return asString(dflt); }

    public ConstantValue evaluate() { return this; }

    public String getString(String dflt) { return asString(dflt); }

    public int getInt(int dflt) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? dflt : new BigDecimal(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public boolean getBoolean(boolean dflt) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value == null) return dflt;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        return getInt(dflt ? 1 : 0) != 0;
    }

    @Override
    public String toString() { return SqlFormatter.toSql(this); }


}
