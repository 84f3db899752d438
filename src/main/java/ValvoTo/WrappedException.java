package ValvoTo;

/**
 * Unchecked carrier for an error of a wrapped component; the original is the cause.
 */
public class WrappedException extends RuntimeException {
   public WrappedException(Throwable cause) {
      super(cause == null ? null : cause.getMessage(), cause);
   }
}
