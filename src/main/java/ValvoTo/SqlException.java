package ValvoTo;

import java.sql.SQLException;

/**
 * The driver's error: a JDBC SQLException tagged with the source (component or error tag) that
 * raised it.
 */
public class SqlException extends SQLException {
   private final String source;

   public SqlException(String source, String message) {
      this(source, message, null);
   }

   public SqlException(String source, String message, Throwable cause) {
      super(message, null, 0, cause);
      this.source = source == null ? "" : source;
   }

   /** A server's error, with its SQLSTATE and error code. */
   public SqlException(String source, String message, String sqlState, int code) {
      super(message, sqlState, code);
      this.source = source == null ? "" : source;
   }

   /** The component or error tag that raised this error. */
   public String getSource() {
      return source;
   }
}
