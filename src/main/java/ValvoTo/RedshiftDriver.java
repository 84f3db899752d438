/*
 * Binds the "redshift" subprotocol to DriverBase: getDriverClassName reports the JDBC driver class
 * to load, and createDriver returns a fresh instance of this class.
 */
package ValvoTo;

class RedshiftDriver extends DriverBase {
   public static final String subprotocol = "redshift";
   public static final String driverClassName = "com.amazon.redshift.jdbc.Driver";

   @Override
   public String getDriverClassName() {
      return "com.amazon.redshift.jdbc.Driver";
   }

   @Override
   protected DriverLoader createDriver() {
      return new RedshiftDriver();
   }
}
