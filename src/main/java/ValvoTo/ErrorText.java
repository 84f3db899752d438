package ValvoTo;

/**
 * Text of an error for the log: its message, or its class name when it has none.
 */
final class ErrorText {
    private ErrorText() {
    }

    static String describe(Throwable t) {
        if (t == null) return "";
        String msg = t.getMessage();
        return msg == null || msg.isEmpty() ? t.getClass().getSimpleName() : msg;
    }
}
