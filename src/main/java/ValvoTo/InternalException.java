/*
 * Signals an internal error as a SqlException whose category is fixed to Internal.
 */
package ValvoTo;

public class InternalException extends SqlException {
   public InternalException(String s) {
      super("Internal", s);
   }
}
