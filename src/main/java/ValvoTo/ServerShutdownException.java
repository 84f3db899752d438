package ValvoTo;

/**
 * The server answered that it is shutting down (MySQL error 1053).
 */
public class ServerShutdownException extends SqlException {
   public ServerShutdownException(String source, String message) {
      super(source, message);
   }
}
