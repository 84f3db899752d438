package ValvoTo;

/**
 * Builds the driver's error messages and errors from message patterns with {0}, {1}, ...
 * placeholders.
 */
public final class ErrorFactory {
   private ErrorFactory() {
   }

   /**
    * Replaces each {n} in pattern with String.valueOf(args[n]); placeholders without an argument,
    * and everything else (quotes included), are kept as written.
    */
   public static String format(String pattern, Object... args) {
      if (pattern == null) return "";
      if (args == null || args.length == 0 || pattern.indexOf('{') < 0) return pattern;
      StringBuilder sb = new StringBuilder(pattern.length() + 16);
      int i = 0, n = pattern.length();
      while (i < n) {
         char c = pattern.charAt(i);
         int close = c == '{' ? pattern.indexOf('}', i + 1) : -1;
         if (close > i + 1) {
            String num = pattern.substring(i + 1, close);
            if (num.chars().allMatch(Character::isDigit) && num.length() < 6) {
               int k = Integer.parseInt(num);
               if (k < args.length) {
                  sb.append(args[k]);
                  i = close + 1;
                  continue;
               }
            }
         }
         sb.append(c);
         i++;
      }
      return sb.toString();
   }

   /** Same as format(pattern, args). */
   public static String formatMessage(String pattern, Object[] args) {
      return format(pattern, args);
   }

   /** The text of a message; messages are kept in English, so the text itself. */
   public static String translate(String message) {
      return message == null ? "" : message;
   }

   /** Same as translate(message). */
   public static String message(String message) {
      return translate(message);
   }

   /** A SqlException from source with the formatted message. */
   public static SqlException create(String source, String pattern, Object[] args) {
      return new SqlException(source, format(translate(pattern), args));
   }
}
