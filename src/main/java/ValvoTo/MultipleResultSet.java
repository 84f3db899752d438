/*
 * Presents a statement that may produce several results as one data set, passing row and metadata
 * calls to whichever result is currently open. nextResult closes that result and releases the
 * handle's statement. While the handle is open and reports more results, it then executes the
 * statement again with the handle's mode to get the next result. Accessors that check for a
 * missing current result return false, null, 0 or -1; getValue and setObserver call it directly.
 */
package ValvoTo;

public class MultipleResultSet implements DataSet, Streamable {
   private StatementHandle statement;
   private DataSet currentResult;

   public MultipleResultSet(StatementHandle statement, DataSet currentResult) throws SqlException {
      this.statement = statement;
      this.currentResult = currentResult;
   }

   @Override
   public boolean nextResult() throws SqlException {
      try {
         // The current result is closed before the next is requested, so rows of an earlier result
         // cannot be read after this call.
         if (this.currentResult != null) {
            this.currentResult.close();
         }

         if (this.statement.getStatement() != null) {
            this.statement.getStatement().release();
         }

         if (!this.statement.isClosed() && this.statement.hasMore()) {
            BaseStatement baseStatement = this.statement.getStatement();
            if (baseStatement == null) {
               throw new SqlException("CDataStatement", ErrorFactory.format("No statement to execute."));
            } else {
               DataSet result = baseStatement.execute(this.statement.getMode());
               // A null from execute ends the sequence and leaves currentResult unchanged.
               if (result == null) {
                  return false;
               } else {
                  this.currentResult = result;
                  return true;
               }
            }
         } else {
            return false;
         }
      } catch (Exception cause) {
         // Every failure, including the missing-statement case, is reported as a SqlException
         // built from the description of the cause.
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause));
      }
   }

   @Override
   public boolean isColumnAccessor() {
      // True only when a current result exists and itself implements ColumnAccessor.
      return this.currentResult != null && this.currentResult instanceof ColumnAccessor;
   }

   @Override
   public boolean hasNext() throws SqlException {
      try {
         return this.currentResult == null ? false : this.currentResult.hasNext();
      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public boolean next() throws SqlException {
      try {
         return this.currentResult == null ? false : this.currentResult.next();
      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public boolean advance(int rowCount) throws SqlException {
      try {
         return this.currentResult == null ? false : this.currentResult.advance(rowCount);
      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public void close() throws SqlException {
      try {
         try {
            if (this.currentResult != null) {
               this.currentResult.close();
            }
         } finally {
            // Runs in a finally, so the statement handle is released even when closing the current
            // result throws; that exception is then wrapped.
            if (this.statement != null) {
               this.statement.release();
            }
         }

      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public ColumnInfo3[] getColumns() throws SqlException {
      try {
         return this.currentResult == null ? null : this.currentResult.getColumns();
      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public Object getValue(int columnId) throws SqlException {
      try {
         return this.currentResult.getValue(columnId);
      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public Object getValue(int rowIndex, int columnIndex) throws Exception {
      try {
         return this.currentResult.getValue(rowIndex, columnIndex);
      } catch (Exception cause) {
         throw new SqlException("MultipleResultSet", ErrorUtil.describe(cause), cause);
      }
   }

   @Override
   public int getRowCount() {
      return this.currentResult != null ? this.currentResult.getRowCount() : 0;
   }

   @Override
   public int getUpdateCount() throws Exception {
      // Returns -1 when no current result exists.
      return this.currentResult != null ? this.currentResult.getUpdateCount() : -1;
   }

   @Override
   public void setObserver(Observer observer) {
      this.currentResult.setObserver(observer);
   }

   public DataSet getCurrentResult() {
      return this.currentResult;
   }
}
