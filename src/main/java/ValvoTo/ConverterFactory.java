package ValvoTo;

/** Gives the value converter the engine uses to bring values of one column type to another. */
public final class ConverterFactory {
    private static final ConverterFactory STRICT = new ConverterFactory(Converter.DEFAULT, true);
    private static final ConverterFactory LENIENT = new ConverterFactory(Converter.DEFAULT, false);

    private final Converter converter;
    private final boolean strict;

    private ConverterFactory(Converter converter, boolean strict) {
        this.converter = converter;
        this.strict = strict;
    }

    /** The strict converter fails on values it cannot convert; the lenient one keeps them as they are. */
    public static ConverterFactory get(boolean strict) {
        return strict ? STRICT : LENIENT;
    }

    /** The plain value of a constant or cell. */
    public Object unwrap(Object value) {
        if (value instanceof ConstantValue) return ((ConstantValue) value).getValue();
        if (value instanceof Cell) return ((Cell) value).getValue();
        return value;
    }

    public Object convert(Object value, int sqlType, int scale) throws SqlException {
        if (value == null) return null;
        try {
            return converter.convert(value, sqlType, 0);
        } catch (SqlException e) {
            if (strict) throw e;
            return value;
        }
    }
}
