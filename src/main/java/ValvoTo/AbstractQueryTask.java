/*
 * Runs one query described by a task context and hands its result to a subclass, first creating
 * any target table that does not yet exist. execute calls initialize, which reads the connection,
 * query and parameters from the context and opens a connection wrapper. It then runs the
 * beforeExecute hook and addColumns, and only after that prepares and runs the query; addColumns
 * depends on the executor and type mapper that initialize sets up. Subclasses implement
 * handleResult and can use collectRows to stream rows or recordAffectedRows to publish an update
 * count. Each statement and data set opened here is closed in a finally block, with close failures
 * ignored.
 */
package ValvoTo;

import java.util.HashMap;
import java.util.Vector;

public abstract class AbstractQueryTask implements QueryTask {
   protected TaskContext context;
   protected Config connection;
   protected NameParser query;
   protected ItemList parameters;
   protected ConnectionWrapper executor;
   protected TypeMapper typeMapper;

   @Override
   public String getText() {
      return null;
   }

   @Override
   public void execute(TaskContext ctx) throws SqlException {
      this.initialize(ctx);
      this.beforeExecute();
      this.addColumns();

      DataStatement preparedStatement = null;
      DataSet dataset = null;
      try {
         // The parsed query is wrapped as an executable statement and run with the context's
         // parameters; any failure, including one thrown by handleResult, is rethrown as a
         // SqlException.
         ExecutableStatement stmt = new ExecutableStatement(this.query, 1);
         preparedStatement = this.executor.prepare(stmt);
         dataset = this.executor.execute(preparedStatement, this.parameters, 0);
         this.handleResult(dataset);
      } catch(Exception cause) {
         throw new SqlException("Core", OsUtils.messageOf(cause), cause);
      } finally {
         // The data set is closed before the statement is released, and errors from either are
         // swallowed so they cannot replace the exception already in flight.
         if (dataset != null) {
            try {
               dataset.close();
            } catch(Exception ignored) {
            }
         }

         if (preparedStatement != null) {
            try {
               preparedStatement.release();
            } catch(Exception ignored) {
            }
         }

      }

   }

   protected abstract void handleResult(DataSet result) throws Exception;

   /**
    * Hook run after initialize and before addColumns; empty by default.
    */
   protected void beforeExecute() throws SqlException {
   }

   protected void initialize(TaskContext ctx) throws SqlException {
      this.context = ctx;
      // The context must hold entries named connection, query and parameters of these types,
      // otherwise the casts throw.
      this.connection = (Config)ctx.getParam("connection");
      this.query = (NameParser)ctx.getParam("query");
      this.parameters = (ItemList)ctx.getParam("parameters");
      this.typeMapper = new TypeMapper(this.connection, null);

      try {
         // If opening the wrapper fails, the failure is rethrown as SqlException and executor is
         // not assigned.
         this.executor = this.connection.createWrapper(false);
      } catch(Exception cause) {
         throw new SqlException("Core", OsUtils.messageOf(cause), cause);
      }
   }

   protected void addColumns() throws SqlException {
      SqlNode stmt = this.query.getStatement();
      // A SELECT checks every selected column path; any other statement checks only its parent
      // path.
      if (stmt instanceof SelectQuery) {
         for (PropertyPath column : ((SelectQuery)stmt).getSelectedColumns()) {
            this.processColumn(column);
         }
      } else {
         this.processColumn(stmt.getParent());
      }

   }

   protected void collectRows(DataSet resultset) throws Exception {
      if (resultset == null) {
         return;
      }

      ColumnInfo3[] columns = resultset.getColumns();
      if (columns == null) {
         return;
      }

      // Names are lower-cased, so lookups ignore case, and when two columns share a name the later
      // index replaces the earlier one.
      HashMap<String, Integer> columnMap = new HashMap<>();

      for(int i = 0; i < columns.length; ++i) {
         columnMap.put(columns[i].getColumnName().toLowerCase(), i);
      }

      RowWriter writer = this.context.getRowWriter();
      // Streaming is switched on once; each row is then handed to the writer and flushed through
      // the context at once rather than held back.
      writer.setStreaming(true);

      while(resultset.next()) {
         // setSize fills the vector with nulls so that set(i, ...) can write at every index below
         // the column count.
         Vector<String> row = new Vector<>(columns.length);
         row.setSize(columns.length);
         writer.setColumnMap(columnMap);

         for(int i = 0; i < columns.length; ++i) {
            // Each value is requested with type code 12 and cast to String, so every column
            // reaches the writer as text.
            row.set(i, (String)resultset.getValue(i, 12));
         }

         writer.addRow(row);
         this.context.flush();
      }

   }

   protected void recordAffectedRows(DataSet resultset) throws Exception {
      if (resultset == null) {
         return;
      }

      int affectedRows = resultset.getUpdateCount();
      // The count is stored as a decimal string, so an update count of 3 is stored as "3".
      this.context.setProperty("@affectedrows", affectedRows + "");
      this.context.flush();
   }

   private void processColumn(PropertyPath column) throws SqlException {
      // Nothing runs when the table already exists; otherwise the column types are mapped using
      // the connection's catalog and schema, and a generated create statement is parsed and
      // executed without parameters.
      if (!ColumnDefFactory.tableExists(this.executor, column)) {
         DataStatement statement = null;
         DataSet resultset = null;

         try {
            ColumnInfo3[] columns = this.typeMapper.mapColumns(this.connection.getCatalog(), this.connection.getSchemaName(), column.getName());
            NameParser stmt = NameParser.parse(buildColumnMetadataXml(TableRef.of(column), columns));
            statement = this.executor.prepare(new ExecutableStatement(stmt, 1));
            resultset = this.executor.execute(statement, null, 0);
         } catch(Exception cause) {
            throw new SqlException("Core", OsUtils.messageOf(cause), cause);
         } finally {
            if (resultset != null) {
               try {
                  resultset.close();
               } catch(Exception ignored) {
               }
            }

            if (statement != null) {
               try {
                  statement.release();
               } catch(Exception ignored) {
               }
            }

         }

      }
   }

   /**
    * Builds the text of a create-table statement with one column entry per mapped ColumnInfo3:
    * display size and precision become decimal strings (a display size of 20 becomes "20"), and
    * the SQL type code is turned into a type name.
    */
   private static String buildColumnMetadataXml(TableRef column, ColumnInfo3[] columns) throws Exception {
      QueryBuilder builder = QueryBuilder.createDefault();
      builder.addCreateTableListener(new CreateTableStatement(null));
      builder.addTable(column);
      NodeList<ChangeFilter> nodeList = new NodeList<>();

      for(int i = 0; i < columns.length; ++i) {
         ColumnInfo3 info = columns[i];
         ChangeFilter item = new ChangeFilter();
         item.name = info.getName();
         item.size = "" + info.getDisplaySize();
         item.precision = "" + info.getPrecision();
         item.dataType = FunctionNames.toTypeName(info.getSqlType());
         item.nullable = info.isNullable();
         item.scale = info.getScale();
         nodeList.add(item);
      }

      builder.addColumnListener(nodeList);
      return builder.getBody();
   }
}
