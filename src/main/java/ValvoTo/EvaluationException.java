package ValvoTo;

/**
 * Error raised while a function or expression is evaluated.
 */
public class EvaluationException extends DataException {
   public EvaluationException(String source, String message) {
      super(source, message);
   }

   public EvaluationException(String source, String message, Throwable cause) {
      super(source, message, cause);
   }
}
