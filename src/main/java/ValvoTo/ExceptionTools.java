package ValvoTo;

/**
 * The message of an error as it is passed on in a new error (the same as ErrorUtil's).
 */
public final class ExceptionTools {
    private ExceptionTools() {
    }

    public static String describe(Throwable t) { return ErrorUtil.describe(t); }

    public static String getMessage(Throwable t) { return ErrorUtil.getMessage(t); }
}
