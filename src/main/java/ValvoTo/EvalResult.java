package ValvoTo;

/** The outcome of evaluating a condition ahead of planning: true, false or unknown. */
public final class EvalResult {
    public static final EvalResult TRUE = new EvalResult(Boolean.TRUE);
    public static final EvalResult FALSE = new EvalResult(Boolean.FALSE);
    public static final EvalResult UNKNOWN = new EvalResult(null);

    private final Boolean value;

    private EvalResult(Boolean value) {
        this.value = value;
    }

    public static EvalResult of(Boolean value) {
        return value == null ? UNKNOWN : value ? TRUE : FALSE;
    }

    public boolean isTrue() { return Boolean.TRUE.equals(value); }

    public boolean isFalse() { return Boolean.FALSE.equals(value); }
}
