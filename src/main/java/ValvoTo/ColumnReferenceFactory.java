/*
 * Builds ColumnReference objects as RowItem instances over a RowGroup, either empty or loaded from
 * another column's data, and turns a raw Vector into a typed list.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ColumnReferenceFactory {
   public static ColumnReference createDefault() {
      RowGroup desc = new RowGroup();
      RowItem column = new RowItem(desc);
      column.setInitialized(true);
      return column;
   }

   /**
    * The argument must be a RowItem or the cast throws ClassCastException. A new RowGroup is built
    * and loaded from the argument's data.
    */
   public static ColumnReference copy(ColumnReference column) throws SqlException {
      RowGroup desc = new RowGroup();
      desc.load(((RowItem)column).getData(), true);
      RowItem column1 = new RowItem(desc);
      column1.setInitialized(true);
      return column1;
   }

   /**
    * Each element is cast to ColumnReference, so any other element type fails with
    * ClassCastException; an empty Vector yields an empty list.
    */
   public static List<ColumnReference> toList(Vector vec) {
      List list = new ArrayList();

      for(int i = 0; i < vec.size(); ++i) {
         list.add((ColumnReference)vec.get(i));
      }

      return list;
   }
}
