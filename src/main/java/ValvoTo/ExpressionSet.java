/*
 * Uses a TreeMap as a set of Value keys, each mapped to one shared marker object, while also
 * presenting the set itself as a Value. Ordering and key equality come from ExpressionComparator,
 * and contains and add both pass through keyOf so that lookups match stored keys.
 */
package ValvoTo;

import java.util.Comparator;
import java.util.TreeMap;

class ExpressionSet extends TreeMap<Value, Object> implements Value {
   /**
    * Shared placeholder stored for every key; only the keys carry meaning.
    */
   private static Object PRESENT_MARKER = new Object();
   private int typeCode;

   public ExpressionSet(int type) {
      super(new ExpressionComparator());
      this.typeCode = type;
   }

   public boolean contains(Value v) {
      return this.containsKey(keyOf(v));
   }

   /** A VARCHAR value is stored and looked up by its lower-cased text. */
   private Value keyOf(Value v) {
      if(this.typeCode == java.sql.Types.VARCHAR && !v.isEmpty()) {
         return new NullValue(ValueFactory.getInstance(false).create(v.getNullValue()));
      }

      return v;
   }

   public void add(Value v) {
      // Duplicates are ignored, using the same key as contains.
      Value key = keyOf(v);
      if(!this.containsKey(key)) {
         this.put(key, PRESENT_MARKER);
      }

   }

   @Override
   public Object getNullValue() {
      return null;
   }

   @Override
   public void setNullValue(Object nullRepresentation) {
   }

   @Override
   public void setDefaultValue(Object defLiteral) {
   }

   @Override
   public boolean isEmpty() {
      return this.size() == 0;
   }

   @Override
   public int compareValue(Value v) {
      return 0;
   }

   @Override
   public int getPrecision() {
      return DataTypes.Kind.SET.code();
   }

   @Override
   public int getUnknownType() {
      return -99;
   }

   /**
    * Puts empty values before non-empty ones and treats two empty values as equal; otherwise it
    * defers to the first value's compareValue.
    */
   public static class ExpressionComparator implements Comparator<Value> {
      @Override
      public int compare(Value o1, Value o2) {
         return o1.isEmpty()?(o2.isEmpty()?0:-2147483647):(o2.isEmpty()?2147483647:o1.compareValue(o2));
      }
   }
}
