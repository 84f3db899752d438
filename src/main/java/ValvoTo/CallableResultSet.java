/*
 * Runs a callable statement as soon as it is constructed and exposes its results as a cursor:
 * either a current result set, wrapped in a RealResultSet, or a JDBC update count. Cursor calls
 * pass through to the current wrapper. getMoreResults closes that wrapper, moves to the
 * statement's next result and applies the forward-only setting again. Output and return parameters
 * are described once from the ParamList at construction. They are read from the statement by name
 * or position and converted through the driver's TypeHandler. close releases the current result
 * set before the statement.
 */
package ValvoTo;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallableResultSet extends ResultCursor implements ColumnAccessor, Streamable {
   protected CallableStatement statement = null;
   private ExecutionOptions options;
   private RealResultSet resultSet = null;
   /**
    * -1 is the JDBC value for "no update count". The field holds a real count only while the
    * current result is not a result set.
    */
   private int updateCount = -1;
   private SqlExecutor context;
   private boolean forwardOnly = true;
   private ProcedureColumnInfo[] outParams;
   private TypeHandler typeHandler = null;

   public CallableResultSet(CallableStatement statement, ParamList params, SqlExecutor context) throws Exception {
      this.statement = statement;
      this.context = context;
      this.options = context.getOptions();
      ResultSet results = null;
      // The statement runs here, so a failing call throws from the constructor and nothing after
      // this line is set up.
      boolean hasResults = statement.execute();
      if (hasResults) {
         results = statement.getResultSet();
      } else {
         this.updateCount = statement.getUpdateCount();
      }

      if (hasResults) {
         this.resultSet = new RealResultSet(null, results, -1, this.context);
         this.resultSet.setForwardOnly(this.forwardOnly);
      }

      this.outParams = this.buildParams(params);
      // Any driver that is not a TypedDriver falls back to TypeHandler.DEFAULT.
      if (context != null && context.driver instanceof TypedDriver) {
         this.typeHandler = ((TypedDriver)context.driver).getTypeHandler();
      } else {
         this.typeHandler = TypeHandler.DEFAULT;
      }

   }

   public void setForwardOnly(boolean forwardOnly) {
      this.forwardOnly = forwardOnly;
      this.resultSet.setForwardOnly(this.forwardOnly);
   }

   /**
    * With no current result set the cursor reads as exhausted rather than failing. Errors from the
    * wrapper are rethrown as DataException with the cause's description.
    */
   @Override
   public boolean next() throws Exception {
      try {
         return this.resultSet == null ? false : this.resultSet.next();
      } catch (Exception e) {
         throw new DataException("RealMultipleResultSet", ExceptionTools.describe(e));
      }
   }

   @Override
   public boolean first() throws Exception {
      try {
         return this.resultSet == null ? false : this.resultSet.first();
      } catch (Exception e) {
         throw new DataException("RealMultipleResultSet", ExceptionTools.describe(e));
      }
   }

   @Override
   public boolean absolute(int row) throws Exception {
      try {
         return this.resultSet == null ? false : this.resultSet.absolute(row);
      } catch (Exception e) {
         throw new DataException("RealMultipleResultSet", ExceptionTools.describe(e));
      }
   }

   /**
    * A failure closing the result set propagates and stops here. A failure closing the statement
    * is swallowed. The statement is always closed after its results.
    */
   @Override
   public void close() throws Exception {
      if (this.resultSet != null) {
         this.resultSet.close();
      }

      try {
         if (this.statement != null) {
            this.statement.close();
         }
      } catch (Exception ignored) {
      }

   }

   @Override
   public ColumnInfo[] getRowData() throws Exception {
      try {
         return this.resultSet == null ? null : this.resultSet.getRowData();
      } catch (Exception e) {
         throw new DataException("RealMultipleResultSet", ExceptionTools.describe(e));
      }
   }

   @Override
   public Object getColumnValue(int column) throws Exception {
      return this.resultSet.getColumnValue(column);
   }

   @Override
   public Object getValueAt(int row, int column) throws Exception {
      return this.resultSet.getValueAt(row, column);
   }

   @Override
   public int getColumnCount() {
      return this.resultSet != null ? this.resultSet.getColumnCount() : 0;
   }

   /**
    * While a result set is current the wrapper answers. Otherwise this returns the count stored by
    * the constructor or by getMoreResults.
    */
   @Override
   public int getUpdateCount() throws Exception {
      return this.resultSet != null ? this.resultSet.getUpdateCount() : this.updateCount;
   }

   /**
    * Listeners are not registered, so the call has no effect.
    */
   @Override
   public void addListener(Observer listener) {
   }

   /**
    * Returns true when the next result is either a result set or an update count. This follows
    * JDBC, where the results end only when getMoreResults is false and the update count is -1. The
    * old wrapper is closed first because the statement's next result replaces it.
    */
   @Override
   public boolean getMoreResults() throws Exception {
      if (this.resultSet != null) {
         this.resultSet.close();
      }

      boolean hasResults = this.statement.getMoreResults();
      if (hasResults) {
         this.resultSet = new RealResultSet(null, this.statement.getResultSet(), -1, this.context);
         this.resultSet.setForwardOnly(this.forwardOnly);
      } else {
         this.resultSet = null;
      }

      int nextUpdateCount = this.statement.getUpdateCount();
      // When there is no result set and the count is -1, the method returns false and updateCount
      // keeps its previous value.
      if (this.resultSet == null && nextUpdateCount > -1) {
         this.updateCount = nextUpdateCount;
         return true;
      }

      return this.resultSet != null;
   }

   /**
    * True only while a result set is current and that wrapper also implements ColumnAccessor.
    */
   @Override
   public boolean isMultipleResults() {
      return this.resultSet != null && (this.resultSet instanceof ColumnAccessor) ? true : false;
   }

   @Override
   public ProcedureColumnInfo[] getOutParams() {
      return this.outParams;
   }

   /**
    * Names match case-insensitively and the first match wins. An unknown name leaves value null,
    * which still goes through convertValue. The statement index is the parameter's 1-based
    * position in the original ParamList, e.g. the third parameter is read at index 3 even when
    * earlier ones were not output parameters.
    */
   @Override
   public Object getOutParam(String name, int type) throws Exception {
      Object value = null;

      for(int index = 0; index < this.outParams.length; ++index) {
         if (OsUtils.equalsIgnoreCase(name, this.outParams[index].getName())) {
            value = this.statement.getObject(this.outParams[index].getIndex());
            break;
         }
      }

      value = this.convertValue(value, type);
      return value;
   }

   /**
    * Reads only statement position 1, and only when the first described parameter is named exactly
    * RETURN_VALUE; this comparison is case-sensitive. In every other case null is converted and
    * returned.
    */
   @Override
   public Object getReturnValue(int type) throws Exception {
      Object value = null;
      if (this.outParams.length > 0 && this.outParams[0].getDirection() != 0) {
         if ("RETURN_VALUE".equals(this.outParams[0].getName())) {
            value = this.statement.getObject(1);
         }
      }

      value = this.convertValue(value, type);
      return value;
   }

   /**
    * Builds the descriptions getOutParams returns, keeping each kept parameter's 1-based ParamList
    * position. Example: parameters a (direction 0), b (direction 2) and c (direction 3) give one
    * column, b with index 2. c is dropped unless its name is RETURN_VALUE in any letter case. A
    * null or empty list gives an empty array, never null.
    */
   private ProcedureColumnInfo[] buildParams(ParamList params) {
      List list = new ArrayList();
      if (params != null) {
         for(int index = 0; index < params.size(); ++index) {
            NamedParam param = params.get(index);
            // Only output-capable parameters are exposed; direction 3 only when it is the return value.
            if (param.getDirection() != 0 && (param.getDirection() != 3 || OsUtils.equalsIgnoreCase(param.getName(), "RETURN_VALUE"))) {
               String name = param.getName();
               int type = param.getType();
               ProcedureColumnInfo column = new ProcedureColumnInfo(index + 1, name, null, null, null, name, param.getDirection(), type, 2000, 2000, SqlTypes.nameOf(type), true, false, SqlExecutor.typeInfoOf(type), null, null);
               list.add(column);
            }
         }
      }

      return list.size() > 0 ? (ProcedureColumnInfo[])list.toArray(new ProcedureColumnInfo[list.size()]) : new ProcedureColumnInfo[0];
   }

   protected Object convertValue(Object value, int type) throws Exception {
      // Dates are wrapped in DateCalculator before any branch is taken, so even type -99 returns
      // the wrapper rather than the Date.
      if (value instanceof Date) {
         value = new DateCalculator((Date)value);
      }

      // VARCHAR returns text. -99 returns the value unconverted. Other
      // types go through text and are parsed back into the requested type.
      if (type == java.sql.Types.VARCHAR) {
         return this.typeHandler.toText(value);
      } else if (type == -99) {
         return value;
      } else {
         String text = this.typeHandler.toText(value);
         return this.typeHandler.parse(text, type, SqlTypes.nameOf(type));
      }
   }
}
