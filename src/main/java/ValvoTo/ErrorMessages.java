package ValvoTo;

/**
 * The text that an error is reported with.
 */
final class ErrorMessages {
    private ErrorMessages() {
    }

    /** The message of t, with the SQLSTATE and vendor code of an SQLException that carries them. */
    static String describe(Throwable t) {
        return ErrorUtil.toErrorInfo(t);
    }
}
