/*
 * Implements HEX. A null argument gives "NULL", and a Long, Integer or Double goes through
 * NumberUtil.asLong and Long.toHexString, so 255 gives "FF". A String is converted char by char
 * with each hex code appended unpadded, so "Hi" gives "4869". Any other type raises a
 * FunctionError, and the result is upper-cased.
 */
package ValvoTo;

public class HexFunction extends ScalarFunction {
   public HexFunction() {
      super("HEX", 12, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
      this.checkArguments(args);
      String base = "";
      if(this.isNull(args[0])) {
         base = "null";
      } else if(!(args[0] instanceof Long) && !(args[0] instanceof Integer) && !(args[0] instanceof Double)) {
         if(!(args[0] instanceof String)) {
            throw FunctionError.of("Function", FunctionError.message("The parameter is not a valid value."), new Object[0]);
         }

         String v = NumberUtil.asString(args[0], (String)null);

         for(int i = 0; i < v.length(); ++i) {
            char c = v.charAt(i);
            base = base + Integer.toHexString(c);
         }
      } else {
         long lv = NumberUtil.asLong(args[0], 0L);
         base = Long.toHexString(lv);
      }

      return base.toUpperCase();
   }
}
