package ValvoTo;

/**
 * Error while decrypting a message (CMS, PGP).
 */
public class DecryptException extends SftpException {
   public DecryptException(int code, String message) {
      super(code, message);
   }
}
