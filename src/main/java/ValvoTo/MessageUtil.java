/*
 * Formats text with a bound name through MessageFormatter, returning an empty string when the
 * ENABLED option is off.
 */
package ValvoTo;

class MessageUtil {

  public static String localizeMessage(String defaultText, String boundName) {
    return formatMessage(-2147483647, defaultText,
        boundName);
  }

  private static String formatMessage(int flags, String id,
      String value) {
    if (!StringUtil.isEnabled(Options.ENABLED)) {
      return "";
    }
    return MessageFormatter.format(flags, id, value);
  }
}
