package ValvoTo;

/**
 * Numeric error codes shared by the decryption and engine parts, with the engine's messages.
 */
public final class ErrorCodes {
    /** The encrypted content is not plain data. */
    public static final int UNSUPPORTED_CONTENT = 101;
    /** The recipient list is empty or could not be read. */
    public static final int NO_RECIPIENTS = 102;

    private ErrorCodes() {
    }

    /** The message of an engine error code. */
    public static String message(int code) {
        return code == 405
            ? "UPDATE and DELETE statements must filter on every primary key column with '='."
            : "Error " + code + ".";
    }

    /** The engine error of a code, to be thrown by the caller. */
    public static SqlException toException(int code) {
        return new SqlException("Engine", "[" + code + "] " + message(code));
    }
}
