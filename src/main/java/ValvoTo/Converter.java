package ValvoTo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Converts values between text and the java.sql types under one culture, and compares text as
 * that culture does. DEFAULT works in the invariant culture; NUMERIC reads numbers only.
 */
public class Converter {
    /** Conversion option: the column holds unsigned integers. */
    public static final int UNSIGNED = 1;

    public static final Converter DEFAULT = new Converter(Locale.ROOT);
    public static final Converter NUMERIC = new Converter(Locale.ROOT) {
        @Override
        public Object parse(String text, int sqlType, int precision) throws SqlException {
            return parseNumber(text, sqlType);
        }
    };

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSSSSS][.SSSSSS][.SSS]");

    private final Locale locale;
    private final Collator collator;

    public Converter(Locale locale) {
        this.locale = locale;
        this.collator = Collator.getInstance(locale);
    }

    public Locale getLocale() { return locale; }

    /**
     * The locale of a culture name: "Invariant" or empty gives the invariant culture, "Current"
     * the default locale, anything else a language tag such as en-US or de_DE.
     */
    public static Locale toLocale(String culture) throws SqlException {
        if (culture == null || culture.trim().isEmpty() || culture.trim().equalsIgnoreCase("Invariant")) return Locale.ROOT;
        if (culture.trim().equalsIgnoreCase("Current")) return Locale.getDefault();
        Locale l = Locale.forLanguageTag(culture.trim().replace('_', '-'));
        if (l.getLanguage().isEmpty()) throw new SqlException("Converter", "Unknown culture '" + culture + "'.");
        return l;
    }

    /** The locale of the client culture (ClientCulture), read as toLocale reads a culture. */
    public static Locale toClientLocale(String culture) throws SqlException {
        return toLocale(culture);
    }

    /** Compares two strings by the rules of the culture; null sorts first. */
    public int compare(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return collator.compare(a, b);
    }

    /** The text of a value as it appears in criteria and logs: dates in ISO form, numbers plain. */
    public String toText(Object value) {
        if (value == null) return null;
        if (value instanceof Timestamp) return formatDateTime(((Timestamp) value).toLocalDateTime());
        if (value instanceof Date) return value.toString();
        if (value instanceof Time) return value.toString();
        if (value instanceof java.util.Date) {
            return formatDateTime(new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime());
        }
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        if (value instanceof Double || value instanceof Float) return new BigDecimal(value.toString()).toPlainString();
        if (value instanceof byte[]) return java.util.HexFormat.of().formatHex((byte[]) value);
        return value.toString();
    }

    private static final DateTimeFormatter DATE_TIME_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static String formatDateTime(LocalDateTime t) {
        String s = t.format(DATE_TIME_OUT);
        return t.getNano() == 0 ? s : s + String.format(Locale.ROOT, ".%09d", t.getNano());
    }

    /** A value as an SQL literal: NULL, a number, TRUE/FALSE, or quoted text with quotes doubled. */
    public String toSqlString(Object value) {
        if (value == null) return "NULL";
        if (value instanceof Boolean) return ((Boolean) value) ? "TRUE" : "FALSE";
        if (value instanceof Number) return toText(value);
        if (value instanceof byte[]) return "X'" + toText(value) + "'";
        return "'" + toText(value).replace("'", "''") + "'";
    }

    /** Reads text as a value of the java.sql.Types type; precision is the digits of a decimal. */
    public Object parse(String text, int sqlType, int precision) throws SqlException {
        if (text == null) return null;
        String s = text.trim();
        try {
            switch (sqlType) {
                case Types.DATE:
                    return Date.valueOf(LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s));
                case Types.TIME:
                    return Time.valueOf(LocalTime.parse(s));
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    return s.length() == 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay())
                            : Timestamp.valueOf(LocalDateTime.parse(s.replace('T', ' '), DATE_TIME));
                case Types.BIT:
                case Types.BOOLEAN:
                    if (s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
                    if (s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
                    throw new SqlException("Converter", "'" + text + "' is not a boolean value.");
                case Types.DECIMAL:
                case Types.NUMERIC: {
                    BigDecimal d = (BigDecimal) parseNumber(s, sqlType);
                    return precision > 0 && d.precision() > precision ? d.round(new java.math.MathContext(precision)) : d;
                }
                default:
                    return isNumeric(sqlType) ? parseNumber(s, sqlType) : text;
            }
        } catch (DateTimeParseException ex) {
            throw new SqlException("Converter", "'" + text + "' is not a valid " + typeName(sqlType) + " value.", ex);
        }
    }

    /** Converts a value read as text to the java type of targetSqlType; options as ColumnInfo3 gives. */
    public Object convert(Object value, int targetSqlType, int options) throws SqlException {
        if (value == null) return null;
        if (!(value instanceof String)) return value;
        String s = (String) value;
        switch (targetSqlType) {
            case Types.INTEGER:
                return (options & UNSIGNED) != 0 ? (Object) Long.valueOf(s.trim()) : parseNumber(s, targetSqlType);
            case Types.BIGINT:
                return (options & UNSIGNED) != 0 ? (Object) new BigInteger(s.trim()) : parseNumber(s, targetSqlType);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            default:
                return parse(s, targetSqlType, 0);
        }
    }

    private static boolean isNumeric(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    /** A number of the java type of the java.sql.Types type; other types give a BigDecimal. */
    protected static Object parseNumber(String text, int sqlType) throws SqlException {
        if (text == null) return null;
        String s = text.trim();
        try {
            switch (sqlType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return Integer.valueOf(s);
                case Types.BIGINT:
                    return Long.valueOf(s);
                case Types.REAL:
                    return Float.valueOf(s);
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf(s);
                default:
                    return new BigDecimal(s);
            }
        } catch (NumberFormatException ex) {
            throw new SqlException("Converter", "'" + text + "' is not a valid " + typeName(sqlType) + " value.", ex);
        }
    }

    private static String typeName(int sqlType) {
        try {
            return java.sql.JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException ex) {
            return "number";
        }
    }
}
