/*
 * Implements a SQL RAND function that returns a pseudorandom number as a decimal string. With no
 * arguments it uses NumberParser.nextRandom. Otherwise only the first argument is read, parsed as
 * an int seed and passed to randomWithSeed, and an unparsable seed is reported through
 * invalidArgument.
 */
package ValvoTo;

public class RandFunction extends FunctionBase implements FunctionInfo {
   @Override
   public String getInfo() {
      return "<rsb:info title='RAND ( [ integer_seed ] )' desc='Returns a pseudorandom float value from 0 through 1, exclusive.'><ns prefix=SqlMath        name=http://www.feedhub.example/formatters/string /><input name='seed' desc='The optional integer expression that specifies the seed value. If seed is not specified, a seed value at random will be assigned.' /><output desc='The random number generated.' xs:type='double'/></rsb:info>";
   }

   @Override
   public String evaluate(String[] arguments) throws SqlException {
      if (arguments.length == 0) {
         return NumberParser.nextRandom() + "";
      } else {
         int[] seed = new int[1];
         if (!NumberParser.tryParse(arguments[0], seed)) {
            NumberParser.invalidArgument("RAND", arguments[0]);
         }

         return NumberParser.randomWithSeed(seed[0]) + "";
      }
   }
}
