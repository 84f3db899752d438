/*
 * SQL scalar function SPACE takes exactly one argument and returns a string with that many blanks,
 * or null when the argument is null.
 */
package ValvoTo;

public class SpaceFunction extends ScalarFunction {
   public SpaceFunction() {
      super("SPACE", 12, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      this.checkArgs(args);
      if (this.isNull(args[0])) {
         return null;
      } else {
         int len = 0;
         // A value that cannot be converted counts as 0, and zero or negative counts give an empty
         // string; 3 gives three spaces.
         int num = NumberUtil.asInt(args[0], 0);
         String res = "";

         for (; num > 0; num--) {
            res = res + ' ';
         }

         return res;
      }
   }
}
