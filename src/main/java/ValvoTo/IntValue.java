package ValvoTo;

/**
 * Holder of an int value, with a helper to parse ints.
 */
public class IntValue {
   int value;
   public IntValue(int v){
      value = v;
   }
   
   public int getValue(){
      return value;
   }
   
   /**
    * Null, empty, non-numeric and out-of-range input all throw. For example, "2147483648" exceeds
    * the int range.
    */
   static public int parse(String s) throws NumberFormatException{
      return Integer.parseInt(s);
   }
}
