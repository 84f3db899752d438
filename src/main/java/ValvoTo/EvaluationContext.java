package ValvoTo;

/** What an evaluation needs besides the row: the conversion of values. */
public class EvaluationContext {
    private final Converter converter = new Converter();

    public Converter getConverter() { return converter; }

    /** Converts values for the evaluator. */
    public static class Converter {
        /** A Boolean as it is; a number is true when not 0; text true/yes/on/1 or false/no/off/0; others give def. */
        public boolean toBoolean(Object v, boolean def) {
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Number) return ((Number) v).doubleValue() != 0;
            if (v instanceof CharSequence) {
                String s = v.toString().trim().toLowerCase(java.util.Locale.ROOT);
                if (s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1")) return true;
                if (s.equals("false") || s.equals("no") || s.equals("off") || s.equals("0")) return false;
            }
            return def;
        }
    }
}
