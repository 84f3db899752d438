package ValvoTo;

/**
 * Error while encoding or decoding ASN.1 data.
 */
public class EncodingException extends SftpException {
   public EncodingException(int code, String message) {
      super(code, message);
   }
}
