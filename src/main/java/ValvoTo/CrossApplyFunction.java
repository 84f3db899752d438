package ValvoTo;

/** The pseudo function that carries a CROSS APPLY subquery, serialized, to the engine. */
public final class CrossApplyFunction {
    public static final String NAME = "_@@@CROSSAPPLY@@@_";
    public static final String ERROR_MESSAGE = "The CROSS APPLY subquery cannot be serialized.";

    private CrossApplyFunction() {
    }
}
