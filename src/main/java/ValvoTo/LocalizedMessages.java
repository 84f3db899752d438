package ValvoTo;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error messages by key, in the language of the default locale when a bundle is installed,
 * otherwise the default text given by the caller.
 */
public final class LocalizedMessages {

    private static final String BUNDLE = "ValvoTo.messages";

    private LocalizedMessages() {
    }

    /** The message of the key, or null when no bundle has it. */
    public static String get(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** An exception whose source is the key and whose message is the localized or default text. */
    public static SqlException createException(String key, String defaultMessage, Object[] args) {
        String pattern = get(key);
        if (pattern == null) pattern = defaultMessage;
        String msg = args == null || args.length == 0 ? pattern : MessageFormat.format(pattern.replace("'", "''"), args);
        return new SqlException(key, msg);
    }
}
