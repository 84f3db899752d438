package ValvoTo;

/**
 * The message of an error as it is passed on in a new error.
 */
public final class ErrorUtil {
   private ErrorUtil() {
   }

   /** The message of t; its class name when it has none. */
   public static String describe(Throwable t) {
      return SftpException.messageOf(t);
   }

   /** Same as describe(t). */
   public static String getMessage(Throwable t) {
      return describe(t);
   }

   /**
    * The message of t, with the SQLSTATE and vendor code of an SQLException that carries them.
    */
   public static String toErrorInfo(Throwable t) {
      String m = describe(t);
      if (t instanceof java.sql.SQLException) {
         java.sql.SQLException s = (java.sql.SQLException) t;
         if (s.getSQLState() != null || s.getErrorCode() != 0) {
            m += " (SQLState: " + s.getSQLState() + ", code: " + s.getErrorCode() + ")";
         }
      }
      return m;
   }
}
