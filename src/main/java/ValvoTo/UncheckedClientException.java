package ValvoTo;

/**
 * Unchecked carrier for an error of a wrapped client; the original is the cause.
 */
public class UncheckedClientException extends RuntimeException {
   public UncheckedClientException(Throwable cause) {
      super(cause == null ? null : cause.getMessage(), cause);
   }
}
