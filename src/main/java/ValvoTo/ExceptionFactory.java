package ValvoTo;

/**
 * Errors of the normalization passes, with their message text localized when a bundle has it.
 */
final class ExceptionFactory {

    private ExceptionFactory() {
    }

    public static SqlException create(String source, String pattern, Object[] args) {
        return LocalizedMessages.createException(source, pattern, args);
    }

    /**
     * The localized text of a message, its {n} placeholders turned into String.format ones
     * (%1$s, ...).
     */
    public static String localize(String message) {
        String text = LocalizedMessages.get(message);
        if (text == null) text = message;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(\\d+)\\}").matcher(text.replace("%", "%%"));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, "%" + (Integer.parseInt(m.group(1)) + 1) + "\\$s");
        }
        return m.appendTail(sb).toString();
    }
}
