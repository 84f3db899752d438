/*
 * Growable list of primitive ints, backed by an array and a count of the slots in use.
 */
package ValvoTo;

public class IntArrayList {
   private int count = 0;
   private int[] items = null;

   public IntArrayList() {
      this.clear();
   }

   public void clear() {
      this.count = 0;
      // Clearing allocates a fresh 10-slot array instead of zeroing the old one.
      this.items = new int[10];
   }

   public int size() {
      return this.count;
   }

   public int get(int i) {
      return this.items[i];
   }

   public void add(int i) {
      if (this.count == this.items.length) {
         // When full, the array grows by half its length: 10 slots become 15, then 22, then 33.
         int[] newItems = new int[this.items.length + this.items.length / 2];
         System.arraycopy(this.items, 0, newItems, 0, this.items.length);
         this.items = newItems;
      }

      this.items[this.count] = i;
      ++this.count;
   }
}
