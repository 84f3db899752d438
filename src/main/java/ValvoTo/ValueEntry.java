/*
 * EntryBase built with the value 4, adding public size, label and kind fields.
 */
package ValvoTo;

class ValueEntry extends EntryBase {
   public long size;
   public String label;
   public int kind;

   public ValueEntry() {
      super(4);
   }
}
