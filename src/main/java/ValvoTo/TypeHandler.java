package ValvoTo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Base64;

/**
 * Turns values into text and text back into values of a java.sql.Types type. DEFAULT writes
 * dates as yyyy-MM-dd HH:mm:ss, binary values as base64 and numbers in plain notation; a driver
 * with other habits gives its own (TypedDriver).
 */
public class TypeHandler {
    public static final TypeHandler DEFAULT = new TypeHandler();

    protected String dateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public String toText(Object value) {
        if (value == null) return null;
        if (value instanceof DateCalculator) return ((DateCalculator) value).format(dateFormat());
        if (value instanceof java.util.Date) return new DateCalculator((java.util.Date) value).format(dateFormat());
        if (value instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) value);
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        return value.toString();
    }

    /** The text as a value of the type; typeName names it in errors. */
    public Object parse(String text, int type, String typeName) throws Exception {
        if (text == null) return null;
        String s = text.trim();
        try {
            switch (type) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.valueOf(s);
                case Types.BIGINT: return Long.valueOf(s);
                case Types.REAL: return Float.valueOf(s);
                case Types.FLOAT: case Types.DOUBLE: return Double.valueOf(s);
                case Types.DECIMAL: case Types.NUMERIC: return new BigDecimal(s);
                case Types.BIT: case Types.BOOLEAN: return s.equals("1") || s.equalsIgnoreCase("true");
                case Types.DATE: case Types.TIME: case Types.TIMESTAMP: return DateCalculator.of(s);
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return Base64.getDecoder().decode(s);
                default: return text;
            }
        } catch (IllegalArgumentException | java.text.ParseException ex) {
            throw new SqlException("TypeHandler", "The value '" + text + "' is not a " + typeName + ".", ex);
        }
    }
}
