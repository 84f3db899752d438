package ValvoTo;

/**
 * Error raised while reading, converting or writing data (functions, formatters, dialects).
 */
public class DataException extends SqlException {
   public DataException(String source, String message) {
      super(source, message);
   }

   public DataException(String source, String message, Throwable cause) {
      super(source, message, cause);
   }
}
