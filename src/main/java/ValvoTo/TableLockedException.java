package ValvoTo;

/**
 * The target table is locked by another writer; the operation on it is skipped.
 */
public class TableLockedException extends SqlException {
   public TableLockedException(String source, String message) {
      super(source, message);
   }
}
