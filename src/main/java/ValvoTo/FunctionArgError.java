package ValvoTo;

/**
 * A function called with wrong arguments (count, type or value): the function's name as source
 * and the message pattern filled from args.
 */
public final class FunctionArgError {
   private FunctionArgError() {
   }

   public static EvaluationException create(String function, String pattern, Object... args) {
      return FunctionError.create(function, pattern, args);
   }

   public static EvaluationException build(String function, String message) {
      return FunctionError.create(function, message);
   }
}
