package ValvoTo;

import java.sql.SQLException;

/**
 * Base of the errors that carry an SQLSTATE, a numeric kind and a detail text, and turn into a
 * JDBC SQLException with toSqlException().
 */
public class SqlBaseException extends Exception {
   private final int code;
   private final String sqlState;
   private final String detail;

   public SqlBaseException(int code, String sqlState, String message, String detail, Throwable cause) {
      super(detail == null || detail.isEmpty() ? message : message + " " + detail, cause);
      this.code = code;
      this.sqlState = sqlState;
      this.detail = detail;
   }

   public int getCode() {
      return code;
   }

   public String getSqlState() {
      return sqlState;
   }

   public String getDetail() {
      return detail;
   }

   /** This error as a JDBC SQLException with the same message, state, code and cause. */
   public SQLException toSqlException() {
      return new SQLException(getMessage(), sqlState, code, getCause());
   }
}
