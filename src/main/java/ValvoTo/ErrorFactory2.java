package ValvoTo;

/**
 * Messages and errors of the SQL parser and normalizer. The source names the kind of error
 * (for example "Table Ambiguous Exception"). Formatting is ErrorFactory's.
 */
public final class ErrorFactory2 {
   private ErrorFactory2() {
   }

   /** The pattern with its {n} placeholders filled from args. */
   public static String format(String pattern, Object[] args) {
      return ErrorFactory.format(pattern, args);
   }

   /** The message text for a parser error: pattern filled from args. */
   public static String create(String pattern, Object... args) {
      return ErrorFactory.format(pattern, args);
   }

   public static SqlException create(String source, String pattern, Object[] args) {
      return ErrorFactory.create(source, pattern, args);
   }

   public static SqlException createException(String source, String pattern, Object[] args) {
      return ErrorFactory.create(source, pattern, args);
   }

   public static SqlException createError(String source, String pattern, Object[] args) {
      return ErrorFactory.create(source, pattern, args);
   }

   public static SqlException newException(String source, String pattern, Object[] args) {
      return ErrorFactory.create(source, pattern, args);
   }

}
