package ValvoTo;

/**
 * Error of a bundled component (XML decryption, channels): a code or a source, and a message.
 */
public class ComponentException extends SftpException {
   private final String source;

   public ComponentException(int code, String message) {
      super(code, message);
      this.source = "";
   }

   public ComponentException(String source, String message, Throwable cause) {
      super(cause, codeOf(cause), message);
      this.source = source == null ? "" : source;
   }

   public String getSource() {
      return source;
   }
}
