package ValvoTo;

/**
 * Error of the compression settings or stream.
 */
public class CompressorException extends SftpException {
   public CompressorException(int code, String message) {
      super(code, message);
   }
}
