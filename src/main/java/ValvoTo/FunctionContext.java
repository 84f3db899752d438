package ValvoTo;

/**
 * What scalar functions read while one statement is evaluated: the statement's current time, taken
 * once so that every NOW() of the statement gives the same value.
 */
class FunctionContext {
    private final DateCalculator now;

    public FunctionContext() {
        this(DateCalculator.now());
    }

    public FunctionContext(DateCalculator now) {
        this.now = now;
    }

    public DateCalculator getNow() { return now; }
}
