package ValvoTo;

/**
 * Errors of the SQL functions: an EvaluationException from the source (usually "Function") and
 * a message pattern filled from args.
 */
public final class FunctionError {
   private FunctionError() {
   }

   public static EvaluationException create(String source, String pattern, Object... args) {
      return new EvaluationException(source, ErrorFactory.format(pattern, args));
   }

   public static EvaluationException error(String source, String pattern, Object[] args) {
      return create(source, pattern, args);
   }

   public static EvaluationException of(String source, String pattern, Object[] args) {
      return create(source, pattern, args);
   }

   public static String format(String pattern, Object[] args) {
      return ErrorFactory.format(pattern, args);
   }

   /** The message text (messages are in English). */
   public static String localize(String message) {
      return ErrorFactory.translate(message);
   }

   public static String message(String message) {
      return ErrorFactory.translate(message);
   }

   public static String text(String message) {
      return ErrorFactory.translate(message);
   }
}
