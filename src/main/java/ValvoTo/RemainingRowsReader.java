/*
 * Row reader wrapper that passes a set number of rows through unchanged and then masks the string
 * values of non-key columns with a fixed notice. The countdown moves in next and is read in
 * getValue, so masking applies to whichever row is current once the count reaches zero.
 */
package ValvoTo;

class RemainingRowsReader extends DataSetReader {
   private int remaining;

   public RemainingRowsReader(DataSet rs, int remaining) {
      super(rs);
      this.remaining = remaining;
   }

   @Override
   public boolean next() throws Exception {
      // The count stops at zero. Starting at 3, rows one and two show real data and row three
      // onward is masked. A start of 0 masks every row, and a negative start never reaches zero,
      // so it masks none.
      if (this.remaining > 0) {
         --this.remaining;
      }

      return super.next();
   }

   @Override
   public Object getValue(int i) throws Exception {
      Object v = super.getValue(i);
      if (this.remaining == 0 && v instanceof String) {
         ColumnInfo3[] cols = super.getColumns();
         if (cols != null && i < cols.length) {
            ColumnInfo3 col = cols[i];
            // Key columns and non-string values always pass through unchanged.
            if (!col.isKey()) {
               v = "N/A-Trial Version";
               // The notice is cut to the column size, so a column 5 wide gets N/A-T.
               if (col.getSize() < "N/A-Trial Version".length()) {
                  v = "N/A-Trial Version".substring(0, col.getSize());
               }
            }
         }
      }

      return v;
   }
}
