/*
 * Base class for formatters that turn a single attribute value into a string. Subclasses supply
 * format, and callers use formatAttribute, which accepts exactly one non-null value and passes it
 * to format with the parameters unchanged.
 */
package ValvoTo;

public abstract class AttributeFormatter {
   public abstract String format(String value, String[] parameters) throws SqlException;

   public String formatAttribute(String[] values, String[] parameters) throws SqlException {
      try {
         if (values.length > 1) {
            throw new SqlException(OsUtils.getSourceName(this), "This formatter accepts only single valued attributes.");
         } else if (values.length < 1 || values[0] == null) {
            throw new SqlException(OsUtils.getSourceName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
         } else {
            return this.format(values[0], parameters);
         }
      } catch (Exception e) {
         // Every exception is caught here and rethrown as a new SqlException carrying this
         // object's source name and the OsUtils.getMessage text. That includes the two
         // SqlExceptions raised above and any thrown by format.
         throw new SqlException(OsUtils.getSourceName(this), OsUtils.getMessage(e));
      }
   }
}
