package ValvoTo;

/**
 * Error reported by the HTTP client for a request (connection failure or an error status).
 */
public class HttpClientException extends HttpException {
   public HttpClientException(int code, String message) {
      super(code, message);
   }
}
