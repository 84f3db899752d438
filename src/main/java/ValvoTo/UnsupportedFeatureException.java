package ValvoTo;

/**
 * An operation that the database or provider does not support.
 */
public class UnsupportedFeatureException extends SqlException {
   public UnsupportedFeatureException(String message) {
      super("NotSupported", message);
   }
}
