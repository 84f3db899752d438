package ValvoTo;

/**
 * Messages of the cache, replication and analysis code: {0}, {1}, ... filled with arguments,
 * the text first looked up in the installed message bundle.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    /** Fills {0}, {1}, ... of pattern; quotes stay as written. */
    public static String format(String pattern, Object... args) {
        return OsUtils.format(pattern, args);
    }

    /**
     * The message id (its default text) localized, with {0} filled by value. The flags word
     * carries no formatting of its own here: every message is looked up the same way.
     */
    public static String format(int flags, String id, String value) {
        return format(localize(id), value);
    }

    /** The installed translation of text, or text itself. */
    public static String localize(String text) {
        String s = text == null ? null : LocalizedMessages.get(text);
        return s == null ? text : s;
    }

    /** A DataException of source with the localized, filled message. */
    public static DataException createException(String source, String message, Object[] args) {
        return new DataException(source, format(localize(message), args));
    }
}
