package ValvoTo;

/**
 * HTTP error: the code is the HTTP status or an error code of the HTTP client.
 */
public class HttpException extends SftpException {
   public HttpException(int code, String message) {
      super(code, message);
   }
}
