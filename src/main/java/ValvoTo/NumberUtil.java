package ValvoTo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Conversions of function argument values (numbers, text, dates). A null value gives the
 * default; text that is not a number throws NumberFormatException, except in the OrDefault forms.
 */
public final class NumberUtil {
    private NumberUtil() {
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number && !(v instanceof Double || v instanceof Float)) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v instanceof Number ? Double.toString(((Number) v).doubleValue()) : v.toString().trim());
    }

    public static double toDouble(Object v, double def) {
        return v == null ? def : v instanceof Number ? ((Number) v).doubleValue() : number(v).doubleValue();
    }

    public static int toInt(Object v, int def) {
        return v == null ? def : number(v).intValue();
    }

    public static int asInt(Object v, int def) {
        return toInt(v, def);
    }

    public static long asLong(Object v, long def) {
        return v == null ? def : number(v).longValue();
    }

    /** The integer value of v, or def when v is null or not an integer. */
    public static int toIntOrDefault(Object v, int def) {
        try {
            return v == null ? def : number(v).intValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return def;
        }
    }

    public static String toStringOrDefault(Object v, String def) {
        return v == null ? def : v.toString();
    }

    public static String asString(Object v, String def) {
        return toStringOrDefault(v, def);
    }

    /** v as a DateCalculator: dates are wrapped, numbers are milliseconds since 1970, text is parsed. */
    public static DateCalculator toDate(Object v, DateCalculator def) throws Exception {
        if (v == null) {
            return def;
        }
        if (v instanceof DateCalculator) {
            return (DateCalculator) v;
        }
        if (v instanceof Date) {
            return new DateCalculator((Date) v);
        }
        if (v instanceof Number) {
            return new DateCalculator(((Number) v).longValue());
        }
        return DateCalculator.parse(v.toString());
    }
}
