/*
 * Runs cache statements. It copies rows from a live query into a destination through a bulk
 * transfer, fetches rows for a delete query, renames a table, or opens, commits and rolls back
 * named transactions kept in a registry shared by the whole process. Callers bind a query and then
 * prepare, which builds the AlterOptions that validate and execute read. resolveTransaction then
 * picks the destination: either a registered named transaction, or a context this statement opens
 * itself and later closes in close. execute dispatches on the parsed command. The row path wraps
 * the live result in a chain of cursors before the transfer, and both row paths answer with a
 * one-row summary of max value, affected rows and error.
 */
package ValvoTo;

import java.util.Hashtable;
import java.util.Vector;

public class CacheStatement extends BaseStatement {

   /**
    * Names of the four summary columns. buildResultSet writes the same strings as literals, so a
    * rename here must be repeated there.
    */
   public static final String LAST_RECORD_MAX_TIME = "LAST_RECORD_MAX_TIME";
   public static final String AFFECTED_ROWS = "AFFECTED_ROWS";
   public static final String LAST_ERROR_CODE = "LAST_ERROR_CODE";
   public static final String LAST_ERROR_MESSAGE = "LAST_ERROR_MESSAGE";
   /**
    * Shared by every instance and thread. It maps a normalized transaction name to the open
    * context that beginTransaction put there. Each check-then-act on it runs under synchronized
    * (openTransactions), so a begin and a commit for the same name cannot interleave. Commit and
    * rollback remove the entry.
    */
   public static final Hashtable<String, DataContext> openTransactions = new Hashtable();
   public static final String CDATASYNC_DELETED = "_cdatasync_deleted";
   public static final String CDC_TEMP_TABLE_ROW_INDEX = "_cdc_temp_table_row_index";
   private static final String TEMP_TABLE_PREFIX = "cdata_c_temp";
   /**
    * Built by initOptions and cleared by bindQuery. validate, execute and createTempTableName
    * dereference it, so it must be set by prepare after each bind.
    */
   public AlterOptions options;
   /**
    * Context of a named transaction, found in openTransactions by resolveTransaction or set from
    * outside. When set, it takes priority over bulkTransfer both as the transfer target and as
    * data access.
    */
   private DataContext transferAccess;
   /**
    * Source for live queries. When it is null, executeSql builds a standalone statement over
    * config instead.
    */
   private DataContext liveAccess;
   /**
    * Context this statement opened itself in resolveTransaction when no transaction is named.
    * close closes it and drops the reference.
    */
   private BulkTransfer bulkTransfer;
   private ColumnFilter columnFilter;
   private NodeList<ChangeFilter> changeFilters;
   /**
    * Column metadata per normalized table name. Each entry is filled the first time its table is
    * seen and reused by later runs on this instance; nothing in this class removes entries.
    */
   private Hashtable<String, CacheEntry> cachedEntries;
   /**
    * When true and liveAccess is a ReplicatedAccess, executeSql reads through its change capture.
    * selectCached also switches to the change-capture soft-delete rules.
    */
   private boolean changeCaptureEnabled;

   public CacheStatement() {
      // Caching is on by default, which makes validate require the provider to allow operation
      // 128.
      this(true);
   }

   public CacheStatement(boolean cacheEnabled) {
      this.cachedEntries = new Hashtable();
      this.changeCaptureEnabled = false;
      // cacheEnabled is inherited; in this class only validate reads it.
      this.cacheEnabled = cacheEnabled;
   }

   public void setTransferAccess(DataContext transferAccess) {
      this.transferAccess = transferAccess;
   }

   public void setLiveAccess(DataContext dataAccess) {
      this.liveAccess = dataAccess;
   }

   public void setColumnFilter(ColumnFilter columnFilter) {
      this.columnFilter = columnFilter;
   }

   public void setChangeFilters(NodeList<ChangeFilter> changeFilters) {
      this.changeFilters = changeFilters;
   }

   public void setChangeCaptureEnabled(boolean changeCaptureEnabled) {
      this.changeCaptureEnabled = changeCaptureEnabled;
   }

   public boolean getChangeCaptureEnabled() {
      return this.changeCaptureEnabled;
   }

   @Override
   public void bindQuery(NameParser query) {
      super.bindQuery(query);
      // Options depend on the bound query, so they are dropped here and rebuilt by the next
      // prepare.
      this.options = null;
   }

   @Override
   public void prepare() {
      super.prepare();
      // initOptions does nothing when options already exist, so a second prepare without a new
      // bind keeps the first options.
      this.initOptions();
   }

   @Override
   public void close() throws Exception {
      // Only a context this statement opened itself is closed. A named transaction in
      // transferAccess stays open for the commit or rollback that owns it.
      if(this.bulkTransfer instanceof DataContext) {
         ((DataContext)this.bulkTransfer).close();
      }

      // Cleared so that a later resolveTransaction on this instance opens a fresh context.
      this.bulkTransfer = null;
      super.close();
   }

   @Override
   protected void validate() throws Exception {
      super.validate();
      // With caching enabled, the provider must allow operation 128; this is checked before any
      // query check.
      if(this.cacheEnabled && !this.config.isOperationAllowed(128)) {
         throw ErrorFactory.create("CacheStatement", "The provider does not allow the \"{0}\" operation.", new Object[]{"CACHE"});
      } else {
         SqlNode statement;
         if(this.query == null) {
            throw ErrorFactory.create("ExecutionException", "Invalid query [{0}].", new Object[]{"<NULL>"});
         } else if(this.query.getParsedQuery() == null) {
            throw ErrorFactory.create("ExecutionException", "Invalid query [{0}].", new Object[]{this.query.getText()});
         } else {
            SqlQuery command = this.query.getParsedQuery();
            statement = command.getStatement();
            if(statement == null) {
               // A command without a statement passes only if it is a rename or a transaction
               // command, since execute handles those without a statement.
               if(!command.isRenameTable() && !command.isTransactionCommand()) {
                  throw ErrorFactory.create("ExecutionException", "Invalid query [{0}].", new Object[]{this.query.getText()});
               }
            } else if(!(statement instanceof SelectNode2) && (!(statement instanceof SelectStatement2) || ((SelectStatement2)statement).getSelectedColumns().size() != 1 || statement instanceof UpdateNode)) {
               // Reached when the statement is neither a SelectNode2 nor a SelectStatement2 with
               // exactly one selected column that is not an UpdateNode. A RawNode still passes;
               // any other statement is rejected, showing its rewritten SQL.
               if(!(command.getStatement() instanceof RawNode)) {
                  throw ErrorFactory.create("ExecutionException", "Unsupported cache query: {0}", new Object[]{this.getRewriter().rewriteDataStatement(statement)});
               }
            } else {
               // Only the accepted statement shapes get option checks. A batch size of 0 or less
               // is rejected.
               if(this.options.batchSize < 1) {
                  throw new Exception(ErrorFactory.format("Invalid batch size: [{0}]", new Object[]{Integer.valueOf(this.options.batchSize)}));
               }

               // Checked only when no transaction is named. -1 still passes, so -2 is the first
               // rejected value.
               if(this.options.noTransaction && this.options.transactionSize < -1) {
                  throw new Exception(ErrorFactory.format("Invalid transaction size: [{0}]", new Object[]{Integer.valueOf(this.options.transactionSize)}));
               }
            }

         }
      }
   }

   @Override
   protected void resolveTransaction() throws Exception {
      SqlQuery command = this.query.getParsedQuery();
      String transactionName = command.getTransactionName();
      // Transaction commands skip this step because begin, commit and rollback work on the
      // registry themselves.
      if(!command.isTransactionCommand()) {
         if(OsUtils.isNullOrEmpty(transactionName)) {
            // Opens at most one context per statement: a set transferAccess or an earlier own
            // context is reused. The context is stored before connect runs, so close can still
            // release it if connect fails. The cast requires the opened context to implement
            // BulkTransfer.
            if(this.transferAccess == null && this.bulkTransfer == null) {
               DataContext dataAccess = this.config.openDataContext(true);
               this.bulkTransfer = (BulkTransfer)dataAccess;
               dataAccess.connect();
            }
         } else {
            // A named run writes into the transaction's shared context instead of opening one, so
            // its rows commit or roll back with that transaction.
            this.transferAccess = this.findTransaction(transactionName);
            if(this.transferAccess == null) {
               throw ErrorFactory.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{transactionName});
            }
         }
      }

   }

   @Override
   protected DataSet execute() throws Exception {
      // Fills in the default catalog and schema in the statement tree before any branch builds SQL
      // from it.
      SqlQuery command = this.prepareQuery(this.query.getParsedQuery());
      SqlNode statement = command.getStatement();
      String transactionName = command.getTransactionName();
      // Called before the try so the finally releases only a name this call registered. It returns
      // null when options already hold a name.
      String tempTableName = this.createTempTableName();
      Object[] logCommand = new Object[1];
      logCommand[0] = this.query.getText();
      Log.trace("Execute Cache", logCommand);

      DataSet result;
      try {
         // Transaction and rename commands are matched before the statement type is examined,
         // because they may carry no statement.
         if(command.isBeginTransaction()) {
            result = this.beginTransaction(transactionName);
            return result;
         }

         if(!command.isCommit()) {
            if(command.isRollback()) {
               result = this.rollbackTransaction(transactionName);
               return result;
            }

            if(command.isRenameTable()) {
               result = this.renameTable(command.getTable(), command.getRenameTableName());
               return result;
            }

            // SelectStatement2 and RawNode go to selectCached, a SelectNode2 goes to fetchDeleted,
            // and anything else is rejected.
            if(!(statement instanceof SelectStatement2) && !(command.getStatement() instanceof RawNode)) {
               if(!(statement instanceof SelectNode2)) {
                  throw ErrorFactory.create("CacheStatement", "Unsupported cache query: {0}", new Object[]{this.getRewriter().rewriteDataStatement(command.getStatement())});
               }

               result = this.fetchDeleted();
               return result;
            }

            result = this.selectCached();
            return result;
         }

         result = this.commitTransaction(transactionName);
         return result;
      } finally {
         // Runs after every early return above and on every exception.
         this.dropTempTable(tempTableName);
      }
   }

   @Override
   protected DataSet finishResult(DataSet resultSet) throws Exception {
      long affectedRows = resultSet.getAffectedRows();
      // A parsed query gets a row-count log line. The replication log is written only when there
      // is no parsed query and that log is enabled, so the two never happen together.
      if(this.query.getParsedQuery() != null) {
         this.config.log(MessageFormatter.format("Cache: {0} rows inserted or updated.", new Object[]{Long.valueOf(affectedRows)}), 1, "META", "Cache ");
      } else if(this.config.isReplicationLogEnabled()) {
         ReplicationLogger.log(this.config, this.query, this.maxRows, affectedRows, this.replicationMode);
      }

      DataSet result = super.finishResult(resultSet);
      // The listener receives the result returned by the base finishResult, not the raw input.
      this.config.getStatementListener().afterExecute(this.getChangeCaptureEnabledKey(), this.query, result);
      return result;
   }

   private void initOptions() {
      // Runs once per bound query. It is skipped when options exist, or when no config is set yet,
      // in which case options stay null.
      if(this.options == null && this.config != null) {
         TableInfo tableInfo = null;

         try {
            // Table settings come from config properties plus the query's own options, whose names
            // are lowercased by buildNameMap. A failure is rethrown unchecked, keeping only the
            // message.
            tableInfo = TableInfo.create(this.config.getProperties(), buildNameMap(this.query.getParsedQuery() == null ? null : this.query.getParsedQuery().getOptions()), null);
         } catch (Exception e) {
            throw new RuntimeException(OsUtils.getMessage(e));
         }

         // An empty prefix falls back to the fixed default, so the prefix handed on is never
         // empty.
         if(OsUtils.isNullOrEmpty(tableInfo.tempTablePrefix)) {
            tableInfo.tempTablePrefix = "cdata_c_temp";
         }

         SqlQuery cmd = this.query.getParsedQuery();
         // With no parsed query an empty SqlQuery is used so the flag checks below still run. Its
         // statement is null, which gives cache mode 0 unless it reports schema-only.
         if(cmd == null) {
            cmd = new SqlQuery(null);
         }

         SqlNode select = cmd.getStatement();
         this.options = new AlterOptions();
         // Cache mode by shape: schema-only gives 1, TableQueryNode or RawNode gives 3,
         // SelectNode2 gives 4, and anything else gives 0. selectCached caps a TableQueryNode run
         // at 2 rows when the mode is 0 or 1.
         if(!cmd.isSchemaOnly()) {
            if(!(select instanceof TableQueryNode) && !(select instanceof RawNode)) {
               if(select instanceof SelectNode2) {
                  this.options.cacheMode = 4;
               } else {
                  this.options.cacheMode = 0;
               }
            } else {
               this.options.cacheMode = 3;
            }
         } else {
            this.options.cacheMode = 1;
         }

         // Flags combine by OR. A query without a fixed schema, with alterSchema and dropExisting
         // on, gets 58 | 1 = 59.
         if(!cmd.hasFixedSchema() && tableInfo.alterSchema) {
            this.options.tableFlags = 58;
         } else {
            this.options.tableFlags = 0;
         }

         if(cmd.isDropExisting() || tableInfo.dropExisting) {
            this.options.tableFlags |= 1;
         }

         this.options.columnFlags = 0;
         // Each setting adds its own bit, so truncate, autoCommit and ignoreErrors together give 1
         // | 2 | 4 = 7.
         if(cmd.isTruncate() || tableInfo.truncate) {
            this.options.columnFlags |= 1;
         }

         if(tableInfo.autoCommit) {
            this.options.columnFlags |= 2;
         }

         if(tableInfo.ignoreErrors) {
            this.options.columnFlags |= 4;
         }

         // Upsert wins over merge: with both set, keyMode is 1.
         if(tableInfo.useUpsert) {
            this.options.keyMode = 1;
         } else if(tableInfo.useMerge) {
            this.options.keyMode = 2;
         } else {
            this.options.keyMode = 0;
         }

         // tempTableName starts null, so the first execute generates and registers a name through
         // createTempTableName.
         this.options.initialized = false;
         this.options.batchSize = tableInfo.batchSize;
         this.options.transactionSize = tableInfo.transactionSize;
         this.options.retryCount = tableInfo.retryCount;
         this.options.tempTableName = null;
         // preserveNames turns normalization off. buildColumnFilter then normalizes only for a
         // length limit or a driver pattern.
         this.options.normalizeNames = !tableInfo.preserveNames;
         this.options.maxNameLength = tableInfo.maxNameLength;
         // True when the query names no transaction. validate uses it to decide whether the
         // transaction size is checked.
         this.options.noTransaction = OsUtils.isNullOrEmpty(cmd.getTransactionName());
         // appendOnly gives updateMode 0; otherwise it is 1.
         this.options.updateMode = tableInfo.appendOnly?0:1;
         this.options.trackingLevel = tableInfo.trackingLevel;
         this.options.writeMode = tableInfo.writeMode;
         this.options.enabled = true;
         this.options.tempTablePrefix = tableInfo.tempTablePrefix;
         this.options.excludedColumns = tableInfo.excludedColumns;
         this.options.includedColumns = tableInfo.includedColumns;
         this.options.columnMapping = tableInfo.columnMapping;
         this.options.tableMapping = tableInfo.tableMapping;
         this.options.replicateOption = tableInfo.replicateOption;
         this.options.querySettings = tableInfo.querySettings;
      }
   }

   private SqlQuery prepareQuery(SqlQuery query) throws Exception {
      // Rewrites the statement tree in place and returns the same query object, so the caller's
      // parsed query also carries the filled-in names.
      TableNameDefaulter context = new TableNameDefaulter();
      context.setDefaultCatalog(this.config.getDefaultCatalog());
      context.setDefaultSchema(this.config.getDefaultSchema());
      context.setFillFlags(7);
      context.rewriteRoot(query.getStatement());
      return query;
   }

   private DataSet beginTransaction(String transactionName) throws Exception {
      // An empty name is rejected before any lock or connection is taken.
      if(OsUtils.isNullOrEmpty(transactionName)) {
         throw ErrorFactory.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
      } else {
         // The existence check, connect and put share one lock, so two begins with the same name
         // cannot both register. Other begins, commits and rollbacks wait while this one connects.
         synchronized (openTransactions) {
            // Every entry point normalizes the name the same way before lookup, so all of them
            // reach one key per transaction name.
            String transactionKey = OsUtils.normalizeKey(transactionName);
            if(openTransactions.containsKey(transactionKey)) {
               throw ErrorFactory.create("ExecutionException", "Transaction [{0}] is already open.", new Object[]{transactionName});
            }

            DataContext dataAccess = this.config.openDataContext(true);
            try {
               dataAccess.connect();
               // Auto-commit is turned off so that later named runs stay pending until commit or
               // rollback.
               dataAccess.setAutoCommit(false);
            } catch (Exception e) {
               // If connect or setAutoCommit fails, the context is closed, any close error is
               // ignored, and the first error is rethrown; nothing is registered.
               try {
                  dataAccess.close();
               } catch (Exception ce) {
                  ;
               }

               throw e;
            }

            openTransactions.put(transactionKey, dataAccess);
         }

         if(this.logger != null) {
            this.logger.log(3, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Transc").append("] ").toString(), "The transaction \'" + transactionName + "\' is opened.", "SQL ", "Transc");
         }

         // Transaction commands return an empty result with update count 0.
         DataSet result = new EmptyDataSet(this.config, null).withUpdateCount(0).build();
         return result;
      }
   }

   private DataSet commitTransaction(String transactionName) throws Exception {
      if(OsUtils.isNullOrEmpty(transactionName)) {
         throw ErrorFactory.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
      } else {
         synchronized (openTransactions) {
            String transactionKey = OsUtils.normalizeKey(transactionName);
            if(!openTransactions.containsKey(transactionKey)) {
               throw ErrorFactory.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{transactionName});
            }

            DataContext dataAccess = openTransactions.get(transactionKey);
            // Commit, close and remove run in that order under the lock, so the entry is removed
            // only after commit and close both return.
            dataAccess.commit();
            dataAccess.close();
            openTransactions.remove(transactionKey);
         }

         if(this.logger != null) {
            this.logger.log(3, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Transc").append("] ").toString(), "The transaction \'" + transactionName + "\' is committed.", "SQL ", "Transc");
         }

         DataSet result = new EmptyDataSet(this.config, null).withUpdateCount(0).build();
         return result;
      }
   }

   private DataSet rollbackTransaction(String transactionName) throws Exception {
      if(OsUtils.isNullOrEmpty(transactionName)) {
         throw ErrorFactory.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
      } else {
         synchronized (openTransactions) {
            String transactionKey = OsUtils.normalizeKey(transactionName);
            if(!openTransactions.containsKey(transactionKey)) {
               throw ErrorFactory.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[]{transactionName});
            }

            DataContext dataAccess = openTransactions.get(transactionKey);
            // Same sequence as commit, with rollback in place of commit.
            dataAccess.rollback();
            dataAccess.close();
            openTransactions.remove(transactionKey);
         }

         if(this.logger != null) {
            this.logger.log(3, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Transc").append("] ").toString(), "The transaction \'" + transactionName + "\' is rollbacked.", "SQL ", "Transc");
         }

         DataSet result = new EmptyDataSet(this.config, null).withUpdateCount(0).build();
         return result;
      }
   }

   private DataSet renameTable(PropertyPath newName, String oldName) throws Exception {
      // Both names must be non-empty. execute passes the command's table as the PropertyPath,
      // which becomes the new name, and its rename name as the string, which becomes the old name.
      if(newName != null && !OsUtils.isNullOrEmpty(newName.getName()) && !OsUtils.isNullOrEmpty(oldName)) {
         AliasedPath oldNameNode = new AliasedPath(new PropertyPath(oldName));
         RenameStatement renameCommandNode = new RenameStatement(null);
         renameCommandNode.setOldName(oldNameNode);
         renameCommandNode.setNewName(newName);
         SqlBuilder sqlBuilder = SqlBuilder.createDefault();
         sqlBuilder.addCallback(renameCommandNode);
         // The built SQL text is parsed again into a Command and run through getDataAccess, so it
         // uses the named transaction when one is set.
         Command command = new Command(NameParser.parse(sqlBuilder.getBody()), 1, null, null);
         if(this.logger != null) {
            this.logger.log(4, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("EXEC").append("|").append("Orignl").append("] ").toString(), "Executing SQL: \'" + command.getQuery().getText() + "\'.", "EXEC", "Orignl");
         }

         DataSet result;
         try {
            // The prepared handle is kept on the inherited field, so it stays with the statement
            // after this method returns.
            this.prepared = this.getDataAccess().prepare(command);
            result = this.getDataAccess().execute(this.prepared, new ItemList(), 0);
            if(this.logger != null) {
               this.logger.log(3, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("EXEC").append("|").append("Orignl").append("] ").toString(), "Executed SQL: \'" + command.getQuery().getText() + "\'.", "EXEC", "Orignl");
            }

            return result;
         } catch (Exception e) {
            if(this.logger != null) {
               this.logger.log(1, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Transc").append("] ").toString(), "Error: " + OsUtils.getMessage(e), "SQL ", "Transc");
            }

            throw e;
         }
      } else {
         throw new Exception("Cannot rename table without original name and new name");
      }
   }

   private DataSet executeSql(String query, ItemList paramValues, int maxRows, boolean isConverted) throws Exception {
      DataSet queryResultSet = null;
      // With no live context, the SQL runs through a new statement over config. Converted text
      // goes to a SourceQuery bound unparsed; other text goes through StatementFactory, which
      // parses it.
      if(this.liveAccess == null) {
         BaseStatement stmt = null;
         if(isConverted) {
            stmt = new SourceQuery();
            stmt.setConfig(this.config);
            stmt.bindQuery(new NameParser(query, (SqlQuery)null, StatementType.UNPARSED));
            stmt.setCommandType(1);
            stmt.prepare();
         } else {
            StatementFactory stmtFactory = new StatementFactory();
            stmt = stmtFactory.create(this.config, 1, query);
            if(stmt instanceof ConfigurableStatement) {
               ((ConfigurableStatement)stmt).setMode(1);
            }
         }

         // The statement gets both this statement's parameter values and the paramValues argument;
         // both callers in this class pass this.params for the argument.
         stmt.setParamValues(this.getParamValues());
         stmt.setMaxRows(maxRows);
         queryResultSet = stmt.executeQuery(paramValues);
      } else {
         if(isConverted) {
            this.prepared = this.liveAccess.prepare(new Command(new NameParser(query, (SqlQuery)null, StatementType.UNPARSED), 1));
         } else {
            this.prepared = this.liveAccess.prepare(new Command(NameParser.parse(query), 1));
         }

         this.prepared.setParameters(this.getParamValues());
         // Change capture is used only when the flag is on and the live context is a
         // ReplicatedAccess. That path receives no maxRows, so the row cap applies only to the
         // plain execute.
         if(this.changeCaptureEnabled && this.liveAccess instanceof ReplicatedAccess) {
            queryResultSet = ((ReplicatedAccess)this.liveAccess).getChangeCapture().execute(this.prepared, paramValues);
         } else {
            queryResultSet = this.liveAccess.execute(this.prepared, paramValues, maxRows);
         }
      }

      return queryResultSet;
   }

   private DataSet selectCached() throws Exception {
      // Start time for the three elapsed-time log lines below.
      long dtStartAll = System.currentTimeMillis();
      BulkTransfer dataTransfer = this.getBulkTransfer();
      SqlQuery command = this.query.getParsedQuery();
      String actualQuery = null;
      int limitedRecords = this.maxRows;
      CacheEntry cacheEntry = null;
      DataSet currentResultSet = null;
      boolean isConverted = false;
      // hasFlag(1) decides whether a per-table cache entry is looked up and handed to
      // ChangeFilterCursor.
      boolean cachingMode = this.options.hasFlag(1);
      SqlNode queryNode = command.getStatement();
      boolean hasPlaceholder = false;
      if(queryNode instanceof TableQueryNode) {
         // For cache modes 0 and 1 the live query is capped at 2 rows. For example, a schema-only
         // query has mode 1 and fetches at most 2 rows, whatever maxRows is.
         if(this.options.cacheMode <= 1) {
            limitedRecords = 2;
         }

         // joins or a qualified parent mean the source is not a single plain table
         if((((TableQueryNode)queryNode).getJoins() != null && ((TableQueryNode)queryNode).getJoins().size() != 0 || ((TableQueryNode)queryNode).getTable().getParent() != null)) {
            // When true, no cache entry is looked up, and the flag is passed on to
            // ChangeFilterCursor.
            hasPlaceholder = true;
         }

         if(cachingMode && !hasPlaceholder) {
            PropertyPath table = ((TableQueryNode)queryNode).getTable();
            // Column metadata is fetched only the first time a key is seen; later runs reuse the
            // stored entry. It comes from liveAccess when that is set, otherwise from config.
            String entryKey = OsUtils.normalizeName(table.getBareName());
            if(!this.cachedEntries.containsKey(entryKey)) {
               if(this.liveAccess == null) {
                  this.cachedEntries.put(entryKey, new CacheEntry(this.config.getColumns(table.getSchema(), table.getTable(), table.getName())));
               } else {
                  this.cachedEntries.put(entryKey, new CacheEntry(this.liveAccess.getColumns(table.getSchema(), table.getTable(), table.getName())));
               }
            }

            cacheEntry = this.cachedEntries.get(entryKey);
         }

         // The live SQL is rebuilt from the node in the config's dialect. A RawNode's text is used
         // as written and marked converted, so executeSql does not parse it.
         SqlBuilder sqlBuilder = SqlBuilder.createDefault();
         sqlBuilder.setDialect(this.config.getSqlDialect());
         sqlBuilder.addCallback((TableQueryNode)queryNode);
         actualQuery = sqlBuilder.getBody();
      } else {
         actualQuery = ((RawNode)queryNode).getText();
         isConverted = true;
      }

      // The row limit is maxRows unless it was capped above.
      currentResultSet = this.executeSql(actualQuery, this.params, limitedRecords, isConverted);
      long dtEndLiveAccess = System.currentTimeMillis();
      if(this.logger != null) {
         this.logger.log(2, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Cache ").append("] ").toString(), "Retrieving the live ResultSet is finished. Elapsed time: " + (dtEndLiveAccess - dtStartAll) + "ms", "SQL ", "Cache ");
      }

      // The change filter is added only when caching, tracking or at least one change filter is
      // active.
      if(cachingMode || this.options.trackingLevel > 0 || this.changeFilters != null && this.changeFilters.size() > 0) {
         CacheEntry filterEntry = cacheEntry;
         // With both capture flags set, the filter gets no cache entry.
         if(this.options.captureDeletes && this.options.captureChanges) {
            filterEntry = null;
         }

         currentResultSet = new ChangeFilterCursor(currentResultSet, filterEntry, this.changeFilters, this.options, hasPlaceholder);
      }

      // Wrappers from the inside out: change filter, column filter, soft delete, row limit, then
      // max-value tracking. The transfer reads the outermost one.
      ColumnFilter filter = this.buildColumnFilter(dataTransfer);
      if(filter != null) {
         NameParser selectQuery = new NameParser(actualQuery, queryNode, StatementType.SELECT);
         currentResultSet = new ColumnFilterCursor(filter, selectQuery, currentResultSet);
      }

      // SoftDelete is matched ignoring case. With change capture on, SoftDeleteDataSet is added
      // only when both capture flags are set, and the log line is written either way. With change
      // capture off, SoftDeleteFilter is added.
      if(OsUtils.equalsIgnoreCase(this.options.replicateOption, "SoftDelete")) {
         if(this.changeCaptureEnabled) {
            if(this.options.captureDeletes && this.options.captureChanges) {
               currentResultSet = new SoftDeleteDataSet(currentResultSet);
            }

            if(this.logger != null) {
               this.logger.log(2, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Cache ").append("] ").toString(), "Change data capture is always employing the soft_delete mechanism whatever the ReplicateOption is set to", "SQL ", "Cache ");
            }
         } else {
            currentResultSet = new SoftDeleteFilter(currentResultSet);
         }
      }

      long dtEndAll = System.currentTimeMillis();
      if(this.logger != null) {
         this.logger.log(2, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Cache ").append("] ").toString(), "Transforming ResultSet is finished. Elapsed time: " + (dtEndAll - dtEndLiveAccess) + "ms", "SQL ", "Cache ");
      }

      try {
         // A positive config rowLimit caps the rows handed to the transfer; 0 or less adds no
         // wrapper.
         if(this.config.rowLimit > 0) {
            currentResultSet = new RemainingRowsReader(currentResultSet, this.config.rowLimit);
         }

         // MaxValueCursor is added last so the cast below holds. Its max value becomes the first
         // column of the summary row.
         currentResultSet = new MaxValueCursor(currentResultSet, this.options, this.changeCaptureEnabled);
         return buildResultSet(dataTransfer.transfer(currentResultSet, TableRef.of(command.getTable()), this.options), this.config, ((MaxValueCursor)currentResultSet).getMaxValue());
      } catch (Exception e) {
         // Failures are logged and rethrown unchanged; the finally still closes the cursor and
         // logs the total time.
         if(this.logger != null) {
            this.logger.log(0, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("META").append("|").append("Cache ").append("] ").toString(), "Cache failed: " + OsUtils.getMessage(e), "META", "Cache ");
         }

         throw e;
      } finally {
         try {
            // Only the outermost cursor is closed here. Close errors are dropped so they neither
            // hide the transfer's exception nor replace its result.
            if(currentResultSet != null) {
               currentResultSet.close();
            }
         } catch (Exception e) {
            ;
         }

         long dtNow = System.currentTimeMillis();
         if(this.logger != null) {
            this.logger.log(2, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("SQL ").append("|").append("Cache ").append("] ").toString(), "Caching is finished. Elapsed time: " + (dtNow - dtStartAll) + "ms", "SQL ", "Cache ");
         }

      }
   }

   public DataSet fetchDeleted() throws Exception {
      SqlQuery command = this.query.getParsedQuery();
      ColumnInfo3[] columnInfos = null;

      try {
         PropertyPath ns = command.getTable();
         columnInfos = this.getDataAccess().getColumns(ns.getSchema(), ns.getTable(), ns.getName());
      } catch (Exception e) {
         columnInfos = null;
      }

      // Missing destination metadata counts as a missing table and skips the fetch. This includes
      // any exception from getColumns and an empty column array.
      if(columnInfos != null && columnInfos.length != 0) {
         BulkTransfer dataTransfer = this.getBulkTransfer();
         SelectNode2 queryNode = (SelectNode2)command.getStatement();
         SqlBuilder sqlBuilder = SqlBuilder.createDefault();
         sqlBuilder.setDialect(this.config.getSqlDialect());
         sqlBuilder.addSelectNode2Listener(queryNode);
         String sql = sqlBuilder.getBody();
         // isConverted is false, so the built SQL is parsed again; the fetch is capped by maxRows.
         DataSet currentResultSet = this.executeSql(sql, this.params, this.maxRows, false);

         try {
            // Same tail as selectCached, but without change, column or soft-delete wrappers.
            currentResultSet = new MaxValueCursor(currentResultSet, this.options, this.changeCaptureEnabled);
            return buildResultSet(dataTransfer.transfer(currentResultSet, TableRef.of(command.getTable()), this.options), this.config, ((MaxValueCursor) currentResultSet).getMaxValue());
         } catch (Exception e) {
            if (this.logger != null) {
               this.logger.log(0, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("META").append("|").append("Cache ").append("] ").toString(), "Delete from Cache failed: " + OsUtils.getMessage(e), "META", "Cache ");
            }

            throw e;
         } finally {
            try {
               if (currentResultSet != null) {
                  currentResultSet.close();
               }
            } catch (Exception e) {
               ;
            }

         }
      } else {
         if(this.logger != null) {
            this.logger.log(2, new StringBuilder().append("[").append(this.config.getLogId()).append("|Q-Id]\t[").append("META").append("|").append("Cache ").append("] ").toString(), "Skipping GetDeleted: The Destination table does not exist.", "META", "Cache ");
         }

         // The skip still returns a summary row, with a null max value and the affected rows of a
         // new ChangeInfo.
         ChangeInfo result = new ChangeInfo();
         return buildResultSet(result, this.config, null);
      }
   }

   private String createTempTableName() {
      // A name is generated only when none is stored. It is built from this statement and the
      // current time, registered, and stored in options. Later calls on the same options return
      // null, so only the call that registered the name releases it.
      if(OsUtils.isNullOrEmpty(this.options.tempTableName)) {
         String tempTableName = TempTables.createName(this, DateCalculator.now());
         TempTables.register(tempTableName, true);
         this.options.tempTableName = tempTableName;
         return tempTableName;
      } else {
         return null;
      }
   }

   private void dropTempTable(String tempTableName) {
      // A null or empty name means this call did not register one, so nothing is released.
      if(!OsUtils.isNullOrEmpty(tempTableName)) {
         TempTables.release(tempTableName);
      }

   }

   private BulkTransfer getBulkTransfer() throws Exception {
      BulkTransfer dataTransfer = null;
      // A named transaction's context wins over the own context and must itself implement
      // BulkTransfer. With neither set, an exception is thrown.
      if(this.transferAccess != null) {
         if(!(this.transferAccess instanceof BulkTransfer)) {
            throw new Exception("Unable to cast the DataContext to IBulkTransfer");
         }

         dataTransfer = (BulkTransfer)this.transferAccess;
      } else {
         if(this.bulkTransfer == null) {
            throw new Exception("Unable to cast the DataContext to IBulkTransfer");
         }

         dataTransfer = this.bulkTransfer;
      }

      return dataTransfer;
   }

   private DataContext getDataAccess() throws Exception {
      // Same priority as getBulkTransfer; the own context must also implement DataContext.
      if(this.transferAccess != null) {
         return this.transferAccess;
      } else if(!(this.bulkTransfer instanceof DataContext)) {
         throw new Exception("Unable to cast the Transfer to IDataAccess");
      } else {
         return (DataContext)this.bulkTransfer;
      }
   }

   private DataContext findTransaction(String transactionName) {
      // Returns null for an empty or unregistered name; resolveTransaction turns that null into an
      // error.
      if(!OsUtils.isNullOrEmpty(transactionName)) {
         String transactionKey = OsUtils.normalizeKey(transactionName);
         synchronized (openTransactions) {
            if(openTransactions.containsKey(transactionKey)) {
               return openTransactions.get(transactionKey);
            }
         }
      }

      return null;
   }

   private ColumnFilter buildColumnFilter(BulkTransfer prop) {
      Object columnFilter = this.columnFilter;
      // Option-based normalizing applies when a positive name length limit is set or names are not
      // preserved. A SqlDriverMetaData destination adds the driver's identifier pattern.
      boolean useNormalizer = this.options.maxNameLength > 0 || this.options.normalizeNames;
      boolean normalize = prop instanceof SqlDriverMetaData;
      if(useNormalizer || normalize) {
         ColumnNormalizerBuilder columdNormalizer = new ColumnNormalizerBuilder();
         if(useNormalizer) {
            columdNormalizer.setMaxLength(this.options.maxNameLength);
            columdNormalizer.setNormalize(this.options.normalizeNames);
         }

         if(normalize) {
            // the driver reports the identifier pattern used to normalize column names
            String identifierPattern = null;
            Command cmd = new Command(NameParser.parse("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = \'IDENTIFIER_PATTERN\'"), 1, null, null);
            PreparedHandle prepared = null;
            DataSet resultSet = null;

            try {
               prepared = ((SqlDriverMetaData)prop).prepare(cmd);
               resultSet = ((SqlDriverMetaData)prop).execute(prepared, null, 0);
               // Only the first row is read; with no row the pattern stays null.
               if(resultSet.next()) {
                  identifierPattern = (String)resultSet.getValue(0, 12);
               }
            } catch (Exception e) {
               if(this.logger != null) {
                  this.logger.logFormat(3, "[" + this.config.getLogId() + "|Q-Id]\t[{1}|{2}]", " Unable to get the identifier pattern to normalize the column name, error: {0}", new String[]{OsUtils.getMessage(e), "META", "Cache "}, "META", "Cache ");
               }
            } finally {
               try {
                  if(resultSet != null) {
                     resultSet.close();
                  }
               } catch (Exception e) {
                  ;
               }

               try {
                  if(prepared != null) {
                     prepared.close();
                  }
               } catch (Exception e) {
                  ;
               }

            }

            if(!OsUtils.isNullOrEmpty(identifierPattern)) {
               columdNormalizer.setIdentifierPattern(identifierPattern);
            }
         }

         // The configured filter is passed first to the chain and the normalizer second; with no
         // configured filter, the normalizer is returned alone. When no normalization applies, the
         // configured filter is returned unchanged, possibly null, and selectCached then adds no
         // column filter.
         if(columnFilter == null) {
            columnFilter = columdNormalizer;
         } else {
            columnFilter = new ChainedRowProcessor((ColumnFilter)columnFilter, columdNormalizer);
         }
      }

      return (ColumnFilter)columnFilter;
   }

   // single-row result describing the outcome of a cache run
   private static DataSet buildResultSet(ChangeInfo changeInfo, Config config, Object maxValue) throws Exception {
      // Values follow the column order below: max value, affected rows, error code, error message.
      // An error sets the code to an empty string and the message to the error's text; with no
      // error both stay null.
      Vector resultSet = new Vector();
      resultSet.add(maxValue);
      resultSet.add(Integer.valueOf(changeInfo.affectedRows));
      if(changeInfo.error != null) {
         resultSet.add("");
         resultSet.add(OsUtils.getMessage(changeInfo.error));
      } else {
         resultSet.add(null);
         resultSet.add(null);
      }

      ColumnInfo3[] columnInfo = new ColumnInfo3[4];
      int index = 0;
      columnInfo[index++] = buildColumn("LAST_RECORD_MAX_TIME", 93, 0);
      columnInfo[index++] = buildColumn("AFFECTED_ROWS", 4, 0);
      columnInfo[index++] = buildColumn("LAST_ERROR_CODE", 12, 50);
      columnInfo[index++] = buildColumn("LAST_ERROR_MESSAGE", 12, 2000);
      Vector records = new Vector();
      records.add(resultSet);
      ResultDataSet result = new ResultDataSet(config, columnInfo, records);
      // Affected rows is also set on the data set itself, which finishResult reads for its log
      // line.
      result.setAffectedRows(changeInfo.affectedRows);
      result.reset();
      return result;
   }

   private static ColumnInfo buildColumn(String name, int dataType, int length) {
      // Each column gets ordinal -1, empty catalog, schema and table strings, and the given type
      // and length. The remaining positional arguments are the same for all four columns.
      return new ColumnInfo(-1, "", "", "", "", name, name, dataType, 0, length, 0, 0, false, false, false, true, true, false, false, null, null, null);
   }

   private static Hashtable<String, String> buildNameMap(NodeList<ParameterEntry> params) throws Exception {
      // Null or empty options give null, not an empty map.
      if(params != null && params.size() > 0) {
         Hashtable parameters = new Hashtable();
         for (ParameterEntry param : params) {
            // Names are lowercased, so repeated names that differ only in case keep the last
            // value. Each value is evaluated and read as a string, with an empty default.
            parameters.put(param.getName().toLowerCase(), param.getValue().evaluate().asString(""));
         }

         return parameters;
      } else {
         return null;
      }
   }

}
