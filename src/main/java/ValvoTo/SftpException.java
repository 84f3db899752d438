package ValvoTo;

/**
 * Error of the network parts (SSH, SFTP, TLS, HTTP, crypto): a message with a numeric code.
 * Unchecked, as the network code throws it from methods that declare nothing.
 */
public class SftpException extends RuntimeException {
   private final int code;

   public SftpException(String message) {
      this(0, message);
   }

   public SftpException(int code, String message) {
      super(message);
      this.code = code;
   }

   /** Wraps cause, keeping its code when it has one. */
   public SftpException(Throwable cause) {
      this(cause, codeOf(cause), describe(cause));
   }

   public SftpException(Throwable cause, int code, String message) {
      super(message, cause);
      this.code = code;
   }

   public int getCode() {
      return code;
   }


   /** The code of t: its own for an SftpException, the vendor code of an SQLException, else 0. */
   public static int codeOf(Throwable t) {
      if (t instanceof SftpException) return ((SftpException) t).code;
      if (t instanceof java.sql.SQLException) return ((java.sql.SQLException) t).getErrorCode();
      return 0;
   }

   /** The message of t, or its class name when it has none. */
   public static String messageOf(Throwable t) {
      if (t == null) return "";
      String m = t.getMessage();
      return m == null || m.isEmpty() ? t.getClass().getName() : m;
   }

   /** The message of t, followed by the message of its root cause when that differs. */
   public static String describe(Throwable t) {
      String m = messageOf(t);
      Throwable root = t;
      while (root != null && root.getCause() != null && root.getCause() != root) root = root.getCause();
      if (root != null && root != t) {
         String r = messageOf(root);
         if (!m.contains(r)) m = m + " (" + r + ")";
      }
      return m;
   }

   /** Short form used in debug logs: the class name and message of t. */
   public static String shortDescription(Throwable t) {
      return t == null ? "" : t.getClass().getSimpleName() + ": " + messageOf(t);
   }

   /** Every message along the cause chain of t, one per line, for trace logs. */
   public static String sshtraceMessages(Throwable t) {
      StringBuilder sb = new StringBuilder();
      for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
         if (sb.length() > 0) sb.append("\r\n  caused by: ");
         sb.append(c.getClass().getName()).append(": ").append(messageOf(c));
      }
      return sb.toString();
   }
}
