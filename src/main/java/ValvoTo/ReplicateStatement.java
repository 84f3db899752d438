package ValvoTo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 Replicates the data of one or more tables or queries into a cache destination.
 <p>
 When a last modified time column is available, the data is read in time windows and the progress is
 written to a status table.
 */
class ReplicateStatement extends BaseStatement {
	// constants
  private static final String TABLE_KEY            = "table";           //$NON-NLS-1$
  private static final String TIME_CHECK_COLUMN_KEY = "time_check_column"; //$NON-NLS-1$
  private static final String REPL_PARAM_PREFIX    = "replparam";       //$NON-NLS-1$
  
  private static final String DEFAULT_TEMP_TABLE = "repl_r_temp";

  /**
   * A sentinel meaning "no time column", always compared by identity. Another
   * ExpressionColumn(null) does not equal it.
   */
  private static ExpressionColumn NO_COLUMN = new ExpressionColumn(null);

  public static String syncStatusDbFile = "repl_sync_status.db"; //$NON-NLS-1$
  public static final String EMBEDDED_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver"; //$NON-NLS-1$


  // member variables
  private ExecutionContext context;
  private ReplicateTarget[] targets;
  private DateCalculator startDate;
  private DateCalculator endDate;
  private int updatedRows;
  private int deletedRows;
  private StatusTable statusWriter;
  private SqlConnection connection;
  private Hashtable<String, String> options;
  private Exception initError;
  private StatusReader window;

  public TableInfo cacheInfo;
  public int tolerance;


  public ReplicateStatement() {
    this(true);
  }

  public ReplicateStatement(boolean doNull) {
    enforceAccess = doNull;
  }

  @Override
  public void prepare() {
    super.prepare();

    // Any failure here is kept in initError and rethrown from setUp, so prepare itself never
    // throws. tolerance is reset to 0 afterwards, which makes passesTolerance pass unless it is
    // assigned later.
    try {
      TableInfo info = buildTableInfo(loadOptions(getConnection()));
      Hashtable<String, String> params = toParamMap(query.getRequest().getParameters());
      cacheInfo = TableInfo.create(session.getCacheOptions(), params, info);
      if (DriverUtils.isNullOrEmpty(cacheInfo.tempTableName)) {
      	cacheInfo.tempTableName = DEFAULT_TEMP_TABLE; 
      }
      cacheInfo.mergeAlways = ProviderSettings.capabilities.getBoolean(ConfigKey.MergeAlways, false);
    } catch (Exception e) {
      initError = e;
    }

    tolerance = 0;
  }

  @Override
  protected void validate() throws Exception {
    super.validate();
    // The permission check runs only when the constructor argument enabled it.
    if (enforceAccess && !session.hasPermission(64)) {
      throw ErrorFactory.create("ReplicationStatement", "The provider does not allow the \"{0}\" operation.", new Object[]{"REPLICATE"}); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  protected void setUp() throws Exception {
    if (initError != null) {
      throw initError;
    }

    context = session.getContext();
    targets = buildTargets(query.getRequest());
    // A status-only run needs just the status table. The start and end dates are parsed only for
    // real replication, and parse errors name the offending value.
    if (cacheInfo.statusOnly) {
      if (!cacheInfo.noStatus) {
        statusWriter = StatusTable.open(session, cacheInfo);
      }
    } else {
      // resolve the start date and end date parameters
      startDate = null;
      if (!DriverUtils.isNullOrEmpty(cacheInfo.startDate)) {
        try {
        	startDate = DateCalculator.parse(cacheInfo.startDate);
        } catch (Exception ex) {
          String text = ErrorFactory.translate("Failed to parse ReplicateStartDate.");
          String text2 = ErrorFactory.format("Error parsing date value [{0}].", new Object[]{cacheInfo.startDate});
          throw new Exception(text + text2, ex);
        }
      }
      if (DriverUtils.isNullOrEmpty(cacheInfo.endDate)) {
        // With no configured end date, the run stops at the current time.
        // ReplicationWindow.advance uses this value as its stopping point.
        endDate = DateCalculator.now(); 
      } else {
        try {
        	endDate = DateCalculator.parse(cacheInfo.endDate);
        } catch (Exception ex) {
          String text = ErrorFactory.translate("Failed to parse ReplicateEndDate.");
          String text2 = ErrorFactory.format("Error parsing date value [{0}].", new Object[]{cacheInfo.endDate});
          throw new Exception(text + text2, ex);
        }
      }
      if (query.getHints().isSkipDeleted()) {
      	cacheInfo.skipDeleted = true;
        cacheInfo.deleteMode = "SkipDelete"; //$NON-NLS-1$
      }
      if (!cacheInfo.noStatus) {
        statusWriter = StatusTable.open(session, cacheInfo);
        if (getWindow().isOldVersion()) {
          throw ErrorFactory.create("ReplicationStatement", "The status table is the old version. Please run the upgrade statement first.", new Object[0]);
        }
      }
    }
  }

  @Override
  protected void beforeExecute() throws Exception {
    super.beforeExecute();

    // log the start of the query
    if (context != null) {
      context.log(
          2,
          "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
          "\t[EXEC|Orignl] ", //$NON-NLS-1$
          MessageFormatter.format("Executing query: [{0}]", new Object[]{query.getText()}), //$NON-NLS-1$
          "EXEC", "Orignl"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  @Override
  protected DataSet executeStatement() throws Exception {
    if (cacheInfo.statusOnly) {
      // read the replication status of each of the target tables and output a result
      int rows = 0;
      for (ReplicateTarget target : targets) {
        rows += fetchWindow(target.request).getRowCount();
      }
      return new EmptyDataSet(session, null).withRowCount(rows).build();
    }

    // prepare for the replication
    String tempTable = null;
    updatedRows = 0;
    deletedRows = 0;
    // The temp table name is derived from the current time and registered for the duration of the
    // run. It is released in finally even when replication fails.
    try {
      tempTable = TempTables.newName(this, DateCalculator.now());
      TempTables.register(tempTable, true);

      // Each target gets its own guard channel, which is released in finally on success, skip and
      // failure alike. A locked table is skipped and not counted. Any other error ends the whole
      // statement, unless continueOnError is set and there are at least two targets. Row counts
      // are added only after a target succeeds.
      for (ReplicateTarget target : targets) {
        ChannelSource channel = null;
        try {
          channel = createChannel(target.getOutputTable());
          target.replicate(tempTable, getParameters());
        } catch (TableLockedException ex) {
          if (context != null) {
            context.log(
                4,
                "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
                "\t[META|Cache ] Warning ", //$NON-NLS-1$
                MessageFormatter.format("The [{0}] cache table is locked.", new Object[]{target.getOutputTable().getName()}), //$NON-NLS-1$
                "META", "Cache "); //$NON-NLS-1$ //$NON-NLS-2$
          }
          continue;
        } catch (Exception ex) {
          if (context != null) {
            context.log(
                1,
                "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
                "\t[META|Cache ] ", //$NON-NLS-1$
                MessageFormatter.format("Cache failed: {0}", new Object[]{DriverUtils.getMessage(ex)}), //$NON-NLS-1$
                "META", "Cache "); //$NON-NLS-1$ //$NON-NLS-2$
          }
          if (cacheInfo.continueOnError && targets.length > 1) {
            continue;
          }
          throw ex;
        } finally {
          closeChannel(channel);
        }
        updatedRows += target.getRowCount();
        deletedRows += target.getDeleteCount();
      }
      return new EmptyDataSet(session, null).withRowCount(updatedRows).build();
    } catch (Exception ex) {
      if (context != null) {
        context.log(
          0,
          "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
          "\t[SQL |Transc] ", //$NON-NLS-1$
          "Replication Failed. Error: " + ExceptionTools.describe(ex), //$NON-NLS-1$
          "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      throw ex;
    } finally {
      // release the temp table name
    	TempTables.release(tempTable);
    }
  }

  @Override
  protected DataSet afterExecute(DataSet result) throws Exception {
    // log the conclusion of the query that succeeded
    if (context != null) {
      String text = MessageFormatter.format(
          "Executed  query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", //$NON-NLS-1$
            query.getText(), deletedRows, updatedRows, (System.currentTimeMillis() - startTime));
      context.log(
          1,
          "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
          "\t[SQL |Transc] ", //$NON-NLS-1$
          text, "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return result;
  }

  @Override
  public void close() throws Exception {
    // close any dedicated replication connection
    if (connection != null && connection.getInfo().dedicated) {
      connection.close();
      connection = null;
    }

    super.close();
  }

  public void setConnection(SqlConnection connection) {
    this.connection = connection;
  }

  /**
   * Opened lazily. A dedicated connection is opened here and closed in close(). Otherwise the
   * session's regular connection is used, and close() leaves it open.
   */
  public SqlConnection getConnection() throws Exception {
    if (connection == null) {
      // try to open a dedicated replication connection
      SqlConnection conn = session.getConnection(true);
      if (conn.getInfo().dedicated) {
        connection = conn;
        connection.open();
      } else {
        // otherwise use the regular connection
        connection = session.getConnection(false);
      }
    }

    return connection;
  }


  public void addRowBatch(RowBatch rows) throws Exception {
    ColumnFilter filter = session.getColumnFilter();
    if (filter != null) {
      filter.add(rows);
    }
  }

  public void removeRowBatch(RowBatch rows) throws Exception {
    ColumnFilter filter = session.getColumnFilter();
    if (filter != null) {
      filter.remove(rows);
    }
  }


  protected DataSet runCache(CacheStatement stmt, ItemList items) throws Exception {
    return stmt.execute(items);
  }

  /**
   * The startDate parameter shadows the field. Callers pass the time the window began running. On
   * success, the date recorded is the window end, or else the last record time, or else the run
   * time if a time column exists and rows were affected. An error records status "E" with a null
   * date. n is the running row total for the target, not the count for this window.
   */
  private void logStatus(ReplicateCommand request, int n, int affected, DateCalculator startDate,
      DateCalculator endDate, DateCalculator lastModified, String error, ColumnNode valueColumn)
      throws Exception {
    String status = null;
    String msg = null;
    DateCalculator date = null;

    if (DriverUtils.isNullOrEmpty(error)) {
      if (endDate != null) {
        date = endDate;
      }
      if (date == null && lastModified != null) {
        date = lastModified; 
      }
      if (date == null && valueColumn != NO_COLUMN && affected > 0) {
        date = startDate;
      }
      status = "S"; //$NON-NLS-1$
      msg = "Records affected: " + n; //$NON-NLS-1$
    } else {
      status = "E"; //$NON-NLS-1$
      msg = error;
    }
 
    statusWriter.write(request, date, startDate, status, msg, n, "");
  }

  /**
   * Skip tables from the configuration are removed before prepare runs. Exclusions from the
   * request are removed after it. Both match on target.table.
   */
  private ReplicateTarget[] buildTargets(ReplicateCommand request) throws Exception {
    List<ReplicateTarget> targets = new ArrayList<ReplicateTarget>();
    String prefix = cacheInfo.tablePrefix;

    // if no table is specified, replicate all tables available
    if (request.isAllTables()) {
      boolean hasCatalogs = session.getBoolean(ConfigKey.SupportsMultipleCatalogs, false);
      boolean hasSchemas = session.getBoolean(ConfigKey.SupportsMultipleSchemas, false);
      
      // Tables are listed before views. The catalog and schema parts are kept only when the
      // provider supports several of them, so exclusions must use the same shape.
      for (Table table : session.listTables(null, null, null).getTables()) {
        PropertyPath tableRef = new PropertyPath(hasCatalogs ? table.getCatalog() : null, hasSchemas ? table.getSchema(): null, table.getName());
        if (!DriverUtils.isNullOrEmpty(prefix)) {
          targets.add(createExpressionEntry(tableRef, prefix));
        } else {
          targets.add(new TableEntry(this, tableRef));
        }
      }
      for (Table table : session.listViews(null, null, null).getTables()) {
        PropertyPath tableRef = new PropertyPath(hasCatalogs ? table.getCatalog() : null, hasSchemas ? table.getSchema(): null, table.getName());
        if (!DriverUtils.isNullOrEmpty(prefix)) {
          targets.add(createExpressionEntry(tableRef, prefix));
        } else {
          targets.add(new TableEntry(this, tableRef));
        }
      }

      // exclude the skip tables
      String[] skipTables = ProviderSettings.capabilities.getList(ConfigKey.ReplicationSkipTables);
      if (skipTables != null && skipTables.length > 0) {
        for (String table : skipTables) {
          // Expects three parts (catalog, schema, name) from splitTableName.
          String[] parts = LiteralCheck.splitTableName(new SqlFormatter(table));
          PropertyPath tableRef = new PropertyPath(parts[0], parts[1], parts[2]);
          excludeTable(targets, tableRef);
        }
      }

    } else if (request.getTables().size() > 0) {
      // resolve the table(s) that will be replicated
      for (PropertyPath tableRef : request.getTables()) {
        if (!DriverUtils.isNullOrEmpty(prefix)) {
          targets.add(createExpressionEntry(tableRef, prefix));
        } else {
          targets.add(new TableEntry(this, tableRef));
        }
      }
    } else if (request.getQuery() != null) {
      // create a table from a query
      targets.add(new ExpressionTableEntry(this, request.getName(), request.getQuery()));
    } else if (request.getQuery() == null) {
      // create a table from a table
      targets.add(new TableEntry(this, request.getParent()));
    }

    // prepare all of the target tables
    for (ReplicateTarget target : targets) {
      target.prepare();
    }

    // apply the exclude expressions
    if (request.getExcludedTables().size() > 0) {
      for (PropertyPath tableRef : request.getExcludedTables()) {
        excludeTable(targets, tableRef);
      }
    }

    // apply the include expressions
    if (request.getIncludedColumns().size() > 0) {
      for (ColumnNode include : request.getIncludedColumns()) {
        PropertyPath tableRef = include.getTable();
        if (tableRef == null || DriverUtils.isNullOrEmpty(tableRef.getName())) {
          throw ErrorFactory.create("ReplicateStatement", 
              "The column '{0}' in the include expression must contain a table name, such as Table1.Column1", //$NON-NLS-1$
              new Object[]{include.getName()});
        }

        ReplicateTarget target = findTarget(targets, tableRef);
        if (target != null) {
          target.removeColumn(include.getName());
        }
      }
    }

    return targets.toArray(new ReplicateTarget[targets.size()]);
  }


  private CacheEntry getCacheEntry(PropertyPath tableRef) throws Exception {
    return session.getCacheEntry(tableRef.getSchema(), tableRef.getTable(), tableRef.getName(), true);
  }

  private Hashtable<String, CacheEntry> buildCacheEntries(SqlNode node) throws Exception {
    Hashtable<String, CacheEntry> cacheEntries = new Hashtable<String, CacheEntry>();
    for (PropertyPath tableRef : FunctionNames.collectTables(node)) {
      cacheEntries.put(tableRef.getBareName().toLowerCase(), session.getCacheEntry(tableRef.getSchema(), tableRef.getTable(),
          tableRef.getName(), true));
    }
    return cacheEntries;
  }

  private Table findTable(PropertyPath tableRef) throws Exception {
    TableListBuilder builder = session.listTables(tableRef.getSchema(), tableRef.getTable(), tableRef.getName());
    if (builder != null && builder.size() > 0) {
      return builder.get(0);
    }

    builder = session.listViews(tableRef.getSchema(), tableRef.getTable(), tableRef.getName());
    if (builder != null && builder.size() > 0) {
      return builder.get(0);
    }

    throw ErrorFactory.create("ListTables", "A table could not be found that matches {0}.", //$NON-NLS-1$ //$NON-NLS-2$
        new Object[]{tableRef.getBareName()});
  }

  private void excludeTable(List<ReplicateTarget> targets, PropertyPath tableRef) throws Exception {
    ReplicateTarget target = findTarget(targets, tableRef);
    if (target != null) {
      targets.remove(target);

      // report the exclusion
      if (context != null) {
        context.log(
            4,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[SQL |Transc] ", //$NON-NLS-1$
            "Exclude the table \'" + tableRef.qualify('[', ']') + "\'"); //$NON-NLS-1$
      }
    } else if (context != null) {
      // report the fact that an exclude expression was not applied
      context.log(
          2,
          "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
          "\t[SQL |Transc] Warning", //$NON-NLS-1$
          "Unable to exclude the table \'" + tableRef.qualify('[', ']') //$NON-NLS-1$
              + "\'. No such table included in the current Replication.", //$NON-NLS-1$
          "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * The target keeps the unprefixed source path, so exclusions match the source name. Its request
   * writes to the prefixed name instead. prepare derives the output table from this request, so
   * the request must be set before buildTargets calls prepare.
   */
  private ReplicateTarget createExpressionEntry(PropertyPath tableRef, String prefix) throws Exception {
    SelectQuery select = new SelectQuery(new QueryOptions());

    // select all the columns of the table
    NodeList<ColumnNode> columns = new NodeList<ColumnNode>();
    columns.add(new StarColumnRef());
    select.setTable(tableRef);
    select.setColumns(columns);

    // create the expression table entry
    ReplicateTarget target = new ExpressionTableEntry(this, tableRef.getName(), select);
    ReplicateCommand request = new ReplicateCommand(null);
    request.setTable(new PropertyPath(prefix + tableRef.getName()));
    request.setQuery(select);
    target.request = request;
    return target;
  }

  /**
   * Sources are tried in order: the configured minimum-date query, then the configured aggregate
   * function, then the configured default start date. Each one returns null on any error, so the
   * next is still tried. Returns null when the target has no time column.
   */
  private DateCalculator resolveStartDate(ReplicateTarget entry) {
    ColumnNode column = entry.getTimeColumn();
    if (column == NO_COLUMN) {
      return null;
    }

    DateCalculator date = minDateByQuery(entry, column);
    if (date == null) {
      date = minDateByFunction(entry, column);
    }
    if (date == null) {
      date = defaultStartDate();
    }
    return date;
  }

  private DateCalculator defaultStartDate() {
    // determine the configured preferred start date
    String value = ProviderSettings.capabilities.getString(ConfigKey.ReplicationStartDate, (String)null);
    if (DriverUtils.isNullOrEmpty(value)) {
      return null;
    }

    // attempt to parse the configured date
    DateCalculator date = null;
    try {
      date = DateCalculator.parse(value);
    } catch (Exception ex) {
      if (context != null) {
        context.log(
            2,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[SQL |Transc] ", //$NON-NLS-1$
            DriverUtils.getMessage(ex), "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    return date;
  }

  /**
   * Builds "SELECT <method>(time column)" over the target's table and reads one row. A missing
   * setting, an error or an empty result gives null.
   */
  private DateCalculator minDateByFunction(ReplicateTarget entry, ColumnNode column) {
    // determine the date aggregate function to use
    String method = ProviderSettings.capabilities.getString(ConfigKey.ReplicationMinFunction, (String)null);
    if (DriverUtils.isNullOrEmpty(method)) {
      return null;
    }

    SourceQuery stmt = null;
    DataSet result = null;
    DateCalculator date = null;
    try {
      // build the date aggregate query
      NodeList<ExpressionColumn> columns = new NodeList<ExpressionColumn>();
      columns.add(new ExpressionColumn(column.getName()));

      NodeList<ColumnNode> fields = new NodeList<ColumnNode>();
      fields.add(new FunctionCall(method, "Min", columns)); //$NON-NLS-1$

      SelectQuery select = new SelectQuery(null);
      select.setTable(entry.getNode().getParent());
      select.setColumns(fields);

      DatabaseProvider provider = DatabaseProvider.createDefault();
      provider.append((SqlNode) select);

      // execute the date aggregate query
      stmt = new SourceQuery();
      stmt.setSession(session);
      stmt.bindQuery(NameParser.parse(provider.getBody()));
      stmt.setLimit(1);
      stmt.prepare();

      result = runStatement(stmt);
      if (result.next()) {
        date = (DateCalculator)result.getValue(0, Types.TIMESTAMP);
      }
    } catch (Exception ex) {
      if (context != null) {
        context.log(
            2,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[SQL |Transc] ", //$NON-NLS-1$
            DriverUtils.getMessage(ex), "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } finally {
      // clean up the result and statement objects
      if (result != null) {
        try {
          result.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }

    return date;
  }

  /**
   * The configured text receives two substitutions: "table" becomes the formatted source table and
   * "time_check_column" becomes the formatted time column. Only the first column of the first row
   * is read, as a timestamp.
   */
  private DateCalculator minDateByQuery(ReplicateTarget entry, ColumnNode column) {
    // determine the date aggregate query to use
    String commandText = ProviderSettings.capabilities.getString(ConfigKey.ReplicationMinDateQuery, (String)null);
    if (DriverUtils.isNullOrEmpty(commandText)) {
      return null;
    }

    SourceQuery stmt = null;
    DataSet result = null;
    DateCalculator date = null;
    try {
      DatabaseProvider provider = DatabaseProvider.createDefault();

      // set up the parameters for the query
      NodeList<ColumnNode> columns = new NodeList<ColumnNode>();
      columns.add(column);
      HashMap<String, String> parameters = new HashMap<String, String>();
      parameters.put(TABLE_KEY, provider.formatTable(entry.getSourceTable()));
      parameters.put(TIME_CHECK_COLUMN_KEY, provider.formatColumns(columns));
      NameParser query = NameParser.parse(DriverUtils.replaceParameters(commandText, parameters));

      // execute the date aggregate query
      stmt = new SourceQuery();
      stmt.setSession(session);
      stmt.bindQuery(query);
      stmt.setLimit(1);
      stmt.prepare();

      result = runStatement(stmt);
      if (result.next()) {
        date = (DateCalculator)result.getValue(0, Types.TIMESTAMP);
      }
    } catch (Exception ex) {
      if (context != null) {
        context.log(
            2,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[SQL |Transc] ", //$NON-NLS-1$
            DriverUtils.getMessage(ex), "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } finally {
      // clean up the result and statement objects
      if (result != null) {
        try {
          result.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }

    return date;
  }

  /**
   * Returns true (replicate) when no tolerance is set, when the table is dropped or truncated,
   * when there is no previous fetch, or when the comparison throws. It skips only when the time
   * since the last fetch, measured with difference unit 3, is below tolerance.
   */
  private boolean passesTolerance(DateCalculator lastModified) {
    // bail if no tolerance applies
    if (tolerance == 0) {
      return true;
    }

    if (cacheInfo.dropTable || cacheInfo.truncateTable) {
      return true;
    }
    if (lastModified == null) {
      return true;
    }

    try {
      return DateCalculator.now().difference(lastModified, 3) >= tolerance;
    } catch (Exception ex) {
      return true;
    }
  }

  private DateCalculator getStartDate(ReplicateTarget entry) throws Exception {
    // The statement's start date applies only to targets that have a time column.
    if (entry.getTimeColumn() == NO_COLUMN) {
      return null;
    } else {
      return startDate;
    }
  }

  /**
   * Computes the end of a window as date plus interval, clamped to endDate. For example, start 0,
   * interval 40 and endDate 100 give windows (0,40], (40,80] and (80,100]. Without an endDate, an
   * end that would reach the current time gives null, which leaves the last window open-ended. A
   * non-positive interval or a null date also gives null, meaning a single window with no upper
   * bound.
   */
  private DateCalculator applyTolerance(DateCalculator date, int tolerance) {
    if (tolerance <= 0 || date == null) {
      return null;
    }

    DateCalculator test = new DateCalculator(date.getTime());
    test.add(tolerance);
    if (endDate != null) {
      if (test.compareTo(endDate) < 0) {
        return test;
      } else {
        return endDate;
      }
    } else {
      if (test.compareTo(DateCalculator.now()) < 0) {
        return test;
      } else {
        return null;
      }
    }
  }

  /**
   * Created on first use. It needs statusWriter to be open.
   */
  private StatusReader getWindow() throws Exception {
    if (window == null) {
      window = new StatusReader(session, statusWriter.getTableName(), cacheInfo);
    }

    return window;
  }

  private DataSet fetchWindow(ReplicateCommand request) throws Exception {
    StatusReader window = getWindow();
    return new EmptyDataSet(session, null).withRowCount(
        window.readStatus(request, statusWriter.getCatalog(), statusWriter.getSchema())).build();
  }

  private DataSet runStatement(BaseStatement stmt) throws Exception {
    try {
      if (context != null) {
        context.log(
            1,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[META|Cache ] ", //$NON-NLS-1$
            MessageFormatter.format("Executing cache query: [{0}]", new Object[]{stmt.getQuery().getText()}), //$NON-NLS-1$
            "META", "Cache "); //$NON-NLS-1$ //$NON-NLS-2$
      }

      long time = System.currentTimeMillis();
      if (stmt instanceof ConfigurableStatement) {
        ((ConfigurableStatement)stmt).setFetchMode(1);
      }
      DataSet result = stmt.execute(new ItemList());
      if (context != null) {
        context.log(
            1,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[SQL |Transc] ", //$NON-NLS-1$
            MessageFormatter.format("Success: ({0} ms)", System.currentTimeMillis() - time), //$NON-NLS-1$
            "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return result;
    } catch (Exception ex) {
      if (context != null) {
        context.log(
            1,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[SQL |Transc] ", //$NON-NLS-1$
            MessageFormatter.format("Error: {0}", new Object[]{DriverUtils.getMessage(ex)}), //$NON-NLS-1$
            "SQL ", "Transc"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      throw ex;
    }
  }

  private int loadResult(CacheStatement stmt, ReplicateRequest request) throws Exception {
    DataSet result = null;

    try {
      // The result is always closed. The time, row count and error of its first row are copied
      // into the request.
      result = runCache(stmt, request.buildParams());
      ResultParser parser = new ResultParser(result);
      parser.read();

      request.lastRecordTime = parser.lastRecordTime;
      request.affectedRows = parser.affectedRows;
      request.errorMessage = parser.errorMessage;
    } catch (Exception ex) {
      if (context != null) {
        context.log(
            1,
            "["+session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
            "\t[META|Cache ] ", //$NON-NLS-1$
            DriverUtils.getMessage(ex), "META", "Cache "); //$NON-NLS-1$ //$NON-NLS-2$
      }
      throw ex;
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (Exception ex) {
          // ignore
        }
      }
    }

    return request.affectedRows;
  }


  private ChannelSource createChannel(PropertyPath tableRef) throws Exception {
    // guard the output table while it is replicated
    ChannelSource channel = ChannelSource.create(tableRef.getBareName(), 0);

    // the wait time comes from ReplicateWaitTime, with a default of 1200000
    channel.write(DriverUtils.toInt(session.getProperty("ReplicateWaitTime"), 1200000)); //$NON-NLS-1$

    return channel;
  }

  private void closeChannel(ChannelSource channel) throws Exception {
    if (channel != null) {
      channel.reset();
    }
  }

  private CacheStatement newCacheStatement() throws Exception {
    // set up a cache command that uses the replication connection, if any
    CacheStatement stmt = new CacheStatement(false);
    if (connection != null) {
      stmt.setConnection(connection);
    }
    return stmt;
  }


  /**
   * Loaded once per statement. Rows with a null value are dropped, and any read error is ignored,
   * which can leave the map partly filled or empty.
   */
  private Hashtable<String, String> loadOptions(SqlConnection connection) {
    if (options == null) {
      options = new Hashtable<String, String>();

      // if the table SYS_SQLINFO exists, read its name/value pairs
      if (connection.getInfo().hasSqlInfo) {
        NameParser query = NameParser.parse("SELECT [NAME], [VALUE] FROM [SYS_SQLINFO]"); //$NON-NLS-1$

        DataStatement stmt = null;
        DataSet result = null;
        try {
          stmt = connection.prepareStatement(new Command(query, 1));
          result = connection.executeQuery(stmt, null, 0);
          while (result.next()) {
            String name = (String)result.getValue(0, Types.VARCHAR);
            String value = (String)result.getValue(1, Types.VARCHAR);
            if (value != null) {
              options.put(name, value);
            }
          }
        } catch (Exception ex) {
          // ignore
        } finally {
          if (result != null) {
            try {
              result.close();
            } catch (Exception ex) {
              // ignore
            }
          }
          if (stmt != null) {
            try {
              stmt.close();
            } catch (Exception ex) {
              // ignore
            }
          }
        }
      }
    }
    return options;
  }


  /**
   * PREFERRED_CACHE_OPTIONS supplies defaults for the table info. SQL_CAP is a comma-separated
   * list. For example, "SELECT,INSERT,UPDATE" has no DELETE entry, so deleted rows are skipped.
   */
  private static TableInfo buildTableInfo(Hashtable<String, String> options) throws Exception {
    TableInfo info;

    if (options.containsKey("PREFERRED_CACHE_OPTIONS")) { //$NON-NLS-1$
      Hashtable<String, String> defaults = new Hashtable<String, String>();
      String value = options.get("PREFERRED_CACHE_OPTIONS"); //$NON-NLS-1$
      if (!DriverUtils.isNullOrEmpty(value)) {
        TableInfo.parseOptions(value, defaults);
      }
      info = TableInfo.create("", defaults, null); //$NON-NLS-1$
    } else {
      info = new TableInfo();
    }

    // skip deleted rows if the destination does not support DELETE
    if (options.containsKey("SQL_CAP")) { //$NON-NLS-1$
      String value = options.get("SQL_CAP"); //$NON-NLS-1$
      if (!DriverUtils.isNullOrEmpty(value)) {
        String[] parts = DriverUtils.split(value, ',');
        if (DriverUtils.indexOf(parts, "DELETE") == -1) { //$NON-NLS-1$
        	info.skipDeleted = true;
          info.deleteMode = "SkipDelete"; //$NON-NLS-1$
        }
      }
    }

    return info;
  }

  /**
   * Returns null rather than an empty map when there are no parameters. Names are lower-cased, and
   * a repeated name keeps its last value.
   */
  private static Hashtable<String, String> toParamMap(NodeList<ParameterEntry> parameters) {
    if (parameters == null || parameters.size() <= 0) {
      return null;
    }

    Hashtable<String, String> result = new Hashtable<String, String>();
    for (ParameterEntry parameter : parameters) {
      result.put(parameter.getName().toLowerCase(), parameter.getValue().getLiteral().asString("")); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * A null first or second part in the reference matches any value. The name is always compared
   * case-insensitively, and the first matching target wins.
   */
  private static ReplicateTarget findTarget(List<ReplicateTarget> targets, PropertyPath tableRef)
      throws Exception {
    PropertyPath test;

    // attempt to match the table name
    for (ReplicateTarget target : targets) {
      test = target.table;
      if ((tableRef.getSchema() == null || DriverUtils.equalsIgnoreCase(tableRef.getSchema(), test.getSchema())) &&
          (tableRef.getTable() == null || DriverUtils.equalsIgnoreCase(tableRef.getTable(), test.getTable())) &&
          DriverUtils.equalsIgnoreCase(tableRef.getName(), test.getName())) {
        return target;
      }
    }

    return null;
  }


  /**
   Replicates the data of a single table or query into the destination.
   */
  abstract class ReplicateTarget {
    // table information
    public PropertyPath table;
    public ReplicateCommand request;
    protected PropertyPath baseTable;
    protected PropertyPath outputTable;
    protected NodeList<ColumnNode> columns;
    protected ReplicateStatement owner;
    protected ExecutionContext context;
    protected TableInfo info;

    // state information
    protected int rowCount;
    protected int deleteCount;
    protected ColumnNode timeColumn;

    // caching information
    private String cachedSql;

    protected ReplicateTarget(ReplicateStatement owner, PropertyPath target) {
      this.owner = owner;
      this.table = target;
      this.context = this.owner.session.getContext();

      info = this.owner.cacheInfo;
      request = owner.getQuery().getRequest();
    }


    public int getRowCount() {
      return rowCount;
    }

    public int getDeleteCount() {
      return deleteCount;
    }


    public void prepare() throws Exception {
      rowCount = 0;
      deleteCount = 0;
      timeColumn = null;
    }

    /**
     * Status is consulted only when the table is not dropped or truncated. An existing status
     * entry switches on delete requests and makes the window resume from the stored last modified
     * time. Returns 0 without touching the destination when the tolerance check fails.
     */
    public int replicate(String tempTable, ItemList params) throws Exception {
      DateCalculator now = DateCalculator.now();
      rowCount = 0;
      deleteCount = 0;

      // check if the table needs to be updated
      boolean force = false;
      boolean processed = false;
      DateCalculator lastFetch = null;
      DateCalculator lastModified = null;
      if (owner.statusWriter != null && !info.dropTable && !info.truncateTable) {
        owner.statusWriter.load(request);
      	if (owner.statusWriter.hasEntry()) {
        	force = true;
          lastFetch = owner.statusWriter.getLastFetchTime();
          lastModified = owner.statusWriter.getLastModifiedTime();
        }
      }
      if (!owner.passesTolerance(lastFetch)) {
        if (context != null) {
          context.log(
              2,
              "["+owner.session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
              "\t[META|Cache ] ", //$NON-NLS-1$
              "LastModifiedTime, \'" + (lastModified == null ? "" : lastModified.toString()) + //$NON-NLS-1$ //$NON-NLS-2$
              "\' is within Cache Tolerance. Skipping Replicate command.", //$NON-NLS-1$
              "META", "Cache "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return 0;
      }
      
      // build the replication requests
      ReplicationWindow window = new ReplicationWindow(this, lastModified);
      ReplicateRequest load = buildRequest(window, params);
      ReplicateRequest delete = null;
      if (force) {
        delete = buildDeleteRequest(window);
      }
      CacheStatement stmt = owner.newCacheStatement();

      // fetch until done
      try {
        // Each window runs the delete request first and then the insert, and writes its status
        // before moving on. A failure in a later window therefore leaves the progress of earlier
        // windows recorded. Delete errors are swallowed only when ignoreDeleteErrors is set.
        while (load != null) {
          // execute the delete statement
          if (delete != null) {
            try {
              runDelete(stmt, tempTable, delete);
              owner.loadResult(stmt, delete);
            } catch (Exception ex) {
              if (!info.ignoreDeleteErrors) {
                throw ex;
              }
            }
          }

          // execute the insert statement
          runInsert(stmt, tempTable, load);
          // runInsert replaces stmt.options with fresh settings on every pass, and loadResult then
          // executes the statement. So this adjustment has to sit between those two calls. From
          // the second window on, it clears bit 1 of action (unless skipSchemaChange), tableFlags
          // and columnFlags, and forces merging. For example, a dropTable run starts with tableFlags
          // 59 and later windows run with 58. Only the first window drops or truncates; later
          // windows merge into its result.
          if (processed) {
          	if (!stmt.options.skipSchemaChange) {
            	stmt.options.action &= ~1;
          	}
          	stmt.options.tableFlags &= ~1;
            stmt.options.columnFlags &= ~1;
            stmt.options.mergeRows = true;
          }
          rowCount += owner.loadResult(stmt, load);
          processed = true;
          // The cache result can report an error without throwing. Rows from this window are
          // already counted when this throws, and the catch below records the failure as status
          // "E".
          if (!DriverUtils.isNullOrEmpty(load.errorMessage)) {
            throw new Exception(load.errorMessage);
          }

          // log the successful replication to the status table
          if (owner.statusWriter != null) {
            owner.logStatus(request, rowCount, load.affectedRows, now, load.end, load.lastRecordTime,
                load.errorMessage, timeColumn);
          }

          // advance to the next window and continue if successful
          if (!window.advance()) {
            break;
          } else {
            load = buildRequest(window, params);
            if (force) {
              delete = buildDeleteRequest(window);
            }
            now = DateCalculator.now();
          }
        }
      } catch (Exception ex) {
        // log the unsuccessful replication to the status table
        if (load != null && owner.statusWriter != null) {
          load.errorMessage = DriverUtils.getMessage(ex);
          owner.logStatus(request, rowCount, load.affectedRows, now, load.end, load.lastRecordTime,
              load.errorMessage, timeColumn);
        }
        throw ex;
      } finally {
        // clean up the cache command
        try {
          stmt.close();
        } catch (Exception ex) {
          // ignore
        }
      }

      return rowCount;
    }



    /**
     Removes a column from the replication result set.

     @param name  The name of a column in the replicated table.
     @throws Exception
     */

    public abstract void removeColumn(String name) throws Exception;


    /**
     Gets the source table that the last modified time is read from, or null if there is no single source table.
     */

    public abstract PropertyPath getSourceTable();

    public abstract SqlNode getNode();

    public abstract PropertyPath getOutputTable();

    public abstract ColumnNode getTimeColumn();

    protected abstract CacheEntry getCacheEntry(PropertyPath tableRef);


    /**
     * The first two path parts are kept only when the provider reports support for multiple
     * catalogs or schemas. Otherwise they become null.
     */
    protected PropertyPath qualifyTable(PropertyPath tableRef) {
      String catalog = null;
      String schema = null;
      if (owner.session.getBoolean(ConfigKey.SupportsMultipleCatalogs, false)) {
        catalog = tableRef.getSchema();
      }
      if (owner.session.getBoolean(ConfigKey.SupportsMultipleSchemas, false)) {
        schema = tableRef.getTable();
      }
      return new PropertyPath(catalog, schema, tableRef.getName());
    }


    /**
     * For plain columns, the source name is kept and the case-converted name becomes the alias.
     * Functions and parameter markers are changed only when they have an alias. Star columns are
     * returned unchanged.
     */
    protected ColumnNode mapColumn(ColumnNode column) {
      boolean toUpper = info.upperCase;
      boolean toLower = info.lowerCase;
      if (!toUpper && !toLower) {
        return column;
      }

      if (column instanceof ExpressionColumn && !(column instanceof StarColumnRef)) {
        String name = column.getName();
        if (column.hasAlias()) {
          name = column.getAlias();
        }
        name = convertCase(name, toUpper, toLower);
        column = new ExpressionColumn(column.getTable(), column.getName(), name, column.getDataType(), true);
      } else if (column instanceof FunctionCall) {
        FunctionCall function = (FunctionCall)column;
        if (function.hasAlias()) {
          String name = convertCase(column.getAlias(), toUpper, toLower);
          column = new FunctionCall(function.getName(), name, function.getArguments(), true, function.getQualifier());
        }
      } else if (column instanceof ParamMarker) {
        ParamMarker block = (ParamMarker)column;
        if (block.hasAlias()) {
          String name = convertCase(column.getAlias(), toUpper, toLower);
          column = new ParamMarker(name, block.getColumn());
        }
      }

      return column;
    }

    protected PropertyPath mapTable(PropertyPath tableRef) {
      boolean toUpper = info.upperCase;
      boolean toLower = info.lowerCase;
      if (!toUpper && !toLower) {
        return tableRef;
      }

      String schema = convertCase(tableRef.getSchema(), toUpper, toLower);
      String name = convertCase(tableRef.getTable(), toUpper, toLower);
      String bareName = convertCase(tableRef.getName(), toUpper, toLower);
      return new PropertyPath(schema, name, bareName);
    }


    private String getRequestSql() throws Exception {
      // attempt to get the cached SQL request version
      if (cachedSql == null && request != null) {
        // render the request as SQL text
        DatabaseProvider provider = DatabaseProvider.createDefault();
        provider.setParamContext(ParamContext.PARAMETERIZED);
        provider.append((SqlNode) request);

        cachedSql = provider.getBody();
      }

      return cachedSql;
    }

    /**
     * Checks run in this order: noIntervals, then a missing time column, then multi-table queries,
     * which are always windowed. After that, on an initial load (no previous time), tables named
     * in IgnoreIntervalsOnInitialReplicate are read in one pass. Those names are compared
     * case-insensitively with the bare table name.
     */
    private boolean shouldUseWindow(DateCalculator queryTime) throws Exception {
      if (info.noIntervals) {
        return false;
      }

      // if no time column is available, always replicate the whole table at once without intervals
      if (getTimeColumn() == NO_COLUMN) {
        return false;
      }

      // a query that reads more than one table always uses intervals
      SqlNode node = getNode();
      if (node instanceof SelectQuery && ((SelectQuery)node).getTables().size() > 1) {
      	return true;
      }
      
      if (queryTime == null) {
        String name = node.getParent().getName().toLowerCase();

        // if no previous query date is found, see if the table is configured to ignore intervals
        String[] ignoreTables = ProviderSettings.capabilities.getList(ConfigKey.IgnoreIntervalsOnInitialReplicate);
        if (ignoreTables != null) {
          for (String test : ignoreTables) {
            if (test.toLowerCase().equals(name)) {
              return false;
            }
          }
        }
      }

      return true;
    }

    /**
     Creates the replication request for the current replication window.

     @param window     A window of time to use for the replication.
     @param baseParams Any original parameter values that will also be supplied to the query, if any.
     @return The request, or null if no columns will be replicated.
     @throws Exception
     */
    private ReplicateRequest buildRequest(ReplicationWindow window, ItemList baseParams) throws Exception {
      // bail immediately if no columns will be replicated
      if (getNode().getColumns().size() == 0) {
      	return null;
      }

      // build a query of the following format, handling the presence of start and end dates:
      // SELECT ...
      // FROM <table>
      // WHERE <previous-where> AND <time-col> [ > | >= ] <start>
      //   AND <time-col> <= <end>
      SqlQuery query = new SqlQuery(null);
      query.setTable(getOutputTable());

      // Clones the node because a condition is added for every window. Changing the shared node
      // would pile up the filters of earlier windows.
      SqlNode select = (SqlNode)getNode().clone();
      ColumnNode timeColumn = getTimeColumn();
      if (timeColumn != NO_COLUMN) {
        validateWhere(getNode().getFilter(), timeColumn.getName());
        if (window.start != null) {
          // The parameter names here must match the ones ReplicateRequest.buildParams adds. The
          // end condition is added only when a start exists, which is the same rule buildParams
          // follows. For a window (S,E] the filter becomes "time > @replparam1 AND time <=
          // @replparam2".
          select.addCondition(new BinaryPredicate(timeColumn, window.startOp, new ColumnRef("@"+REPL_PARAM_PREFIX+"1"))); //$NON-NLS-1$ //$NON-NLS-2$
          if (window.end != null) {
            select.addCondition(new BinaryPredicate(timeColumn, window.endOp, new ColumnRef("@"+REPL_PARAM_PREFIX+"2"))); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
      query.setSelect(select);

      // render the query as SQL text
      DatabaseProvider provider = DatabaseProvider.createDefault();
      provider.append((SqlNode) query);

      // build the replication request
      NameParser sql = NameParser.parse(provider.getBody());
      return new ReplicateRequest(sql, window.start, window.end, baseParams);
    }

    /**
     Creates the request that reads the rows deleted in the current replication window, or null if deleted
     rows are not replicated.
     */
    private ReplicateRequest buildDeleteRequest(ReplicationWindow window) throws Exception {
      // if the provider does not support deleted rows at all, do not replicate deleted rows
      if (!ProviderSettings.capabilities.getBoolean(ConfigKey.ReplicationSupportDeleted, false)) {
        return null;
      }
      // if no window is applied, do not replicate deleted rows
      if (window.start == null) {
        return null;
      }
      // if SKIP_DELETED is specified, do not replicate deleted rows
      if ((info.skipDeleted || DriverUtils.equalsIgnoreCase(info.deleteMode, "SkipDelete")) || info.dropTable || info.truncateTable) { //$NON-NLS-1$
        if ((info.skipDeleted ||
          DriverUtils.equalsIgnoreCase(info.deleteMode, "SkipDelete")) && //$NON-NLS-1$
            context != null) {
          context.log(
            2,
            "["+this.owner.session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
              "\t[META|Cache ] ", //$NON-NLS-1$
              "The GetDeleted is skipped because the user specifies SKIP_DELETED or the destination provider doesn't support delete operation at all.", //$NON-NLS-1$
              "META", "Cache "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
      }
      // if no time column is available, do not replicate deleted rows
      ColumnNode timeColumn = getTimeColumn();
      if (timeColumn == NO_COLUMN) {
        return null;
      }

      // if the table does not support reading deleted rows, do not replicate deleted rows
      PropertyPath sourceTable = getSourceTable();
      if (sourceTable == null) {
        return null;
      }
      Table table = owner.findTable(sourceTable);
      if (table != null) {
        if (!DriverUtils.toBoolean(table.getProperty("SupportGetDeleted"), true)) { //$NON-NLS-1$
          return null;
        }
      }

      // rebuild the table reference from its catalog, schema and name
      if (sourceTable.hasAlias()) {
        sourceTable = new PropertyPath(sourceTable.getSchema(), sourceTable.getTable(), sourceTable.getName());
      }

      // build the deleted rows statement
      DeletedRowsQuery deleteSelect = new DeletedRowsQuery(null);
      deleteSelect.setTable(sourceTable);
      deleteSelect.setCondition(new BinaryPredicate(timeColumn, window.startOp, new ColumnRef("@"+REPL_PARAM_PREFIX+"1"))); //$NON-NLS-1$ //$NON-NLS-2$
      if (window.end != null) {
        deleteSelect.addCondition(new BinaryPredicate(timeColumn, window.endOp, new ColumnRef("@"+REPL_PARAM_PREFIX+"2"))); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // build the delete query statement
      SqlQuery query = new SqlQuery(null);
      query.setTable(getOutputTable());
      query.setSelect(deleteSelect);

      // render the query as SQL text
      DatabaseProvider provider = DatabaseProvider.createDefault();
      String select = provider.render(query);

      // build the delete request
      NameParser sql = NameParser.parse(select);
      return new ReplicateRequest(sql, window.start, window.end, null);
    }


    private void runInsert(CacheStatement stmt, String tempTable, ReplicateRequest request) {
      if (request != null) {
        // set up the cache statement
        stmt.setSession(owner.session);
        stmt.bindQuery(request.query);
        stmt.setSettings(this.request.getSettings());
        stmt.setLimit(1);
        stmt.setColumnFilter(owner.session.getColumnFilter());
        stmt.setConnection(owner.connection);
        AlterOptions options = new AlterOptions();
        setMergeOptions(options);
        // A dropped or truncated table is filled from scratch, so rows are not merged.
        // options.windowed is true only when the window has an upper bound.
        if (info.dropTable || info.truncateTable) {
          options.mergeRows = false;
        }
        options.tempTable = tempTable;
        options.windowed = request.end != null;
        stmt.options = options;
        stmt.prepare();
      }
    }

    private void runDelete(CacheStatement stmt, String tempTable, ReplicateRequest request) {
      if (request != null) {
        // set up the cache statement
        stmt.setSession(owner.session);
        stmt.bindQuery(request.query);
        stmt.setLimit(1);
        stmt.setColumnFilter(owner.session.getColumnFilter());
        stmt.setConnection(owner.connection);
        AlterOptions options = new AlterOptions();
        setMergeOptions(options);
        // Overrides the action value 3 set by setMergeOptions. Deletes are always treated as
        // windowed because buildDeleteRequest requires a window start.
        options.action = 4;
        options.tempTable = tempTable;
        options.windowed = true;
        stmt.options = options;
        stmt.prepare();
      }
    }


    /**
     * Only AND/OR-style binary expressions and NOT are walked. Direct comparisons are checked on
     * both sides. A time column reached through any other expression type is not detected.
     */
    private void validateWhere(Expression where, String dateColumn) throws Exception {
      if (where == null) {
        return;
      }

      // walk the WHERE-clause to look for any expressions referencing the last modified date time column
      if (where instanceof BinaryExpression) {
        BinaryExpression binary = (BinaryExpression)where;
        validateWhere(binary.getLeft(), dateColumn);
        validateWhere(binary.getRight(), dateColumn);
      } else if (where instanceof NotExpression) {
        validateWhere(((NotExpression)where).getOperand(), dateColumn);
      } else if (where instanceof BinaryPredicate) {
        BinaryPredicate comparison = (BinaryPredicate)where;
        rejectColumn(comparison.getLeft(), dateColumn);
        rejectColumn(comparison.getRight(), dateColumn);
      }
    }

    private void rejectColumn(Expression expression, String dateColumn) throws SqlException {
      // throw an exception if the expression is a last modified date time column reference
      if (expression != null && expression instanceof ColumnNode &&
          DriverUtils.equalsIgnoreCase(((ColumnNode)expression).getName(), dateColumn)) {
        throw ErrorFactory.create("ReplicationException", //$NON-NLS-1$
            "The column [{0}] is not allowed in the WHERE clause of a replication", new Object[]{dateColumn}); //$NON-NLS-1$
      }
    }


    /**
     * dropTable gives tableFlags 59 whatever dropIndexes is, and dropIndexes alone gives 58. Bit 1
     * of columnFlags is set only for truncateTable without dropTable. upperCase takes precedence
     * over lowerCase. DATA_TRUNCATE in extraOptions is matched case-insensitively.
     */
    private void setMergeOptions(AlterOptions options) {
      TableInfo info = this.info;

      options.action = 3;

      // set the drop flags
      if (info.dropIndexes && info.dropTable) {
        options.tableFlags = 59;
      } else if (info.dropIndexes && !info.dropTable) {
        options.tableFlags = 58;
      } else if (!info.dropIndexes && info.dropTable) {
        options.tableFlags = 59;
      } else {
        options.tableFlags = 0;
      }

      // set the temp table flags
      options.columnFlags = 0;
      if (info.truncateTable && !info.dropTable) {
        options.columnFlags |= 1;
      }
      if (info.localTemp) {
        options.columnFlags |= 2;
      }
      if (info.globalTemp) {
        options.columnFlags |= 4;
      }

      // set the case conversion mode
      if (info.upperCase) {
        options.caseMode = 1;
      } else if (info.lowerCase) {
        options.caseMode = 2;
      } else {
        options.caseMode = 0;
      }

      if( info.extraOptions != null )
      {
        for( int i = 0; i < info.extraOptions.length; i++ )
        {
          if( DriverUtils.equalsIgnoreCase(info.extraOptions[i], "DATA_TRUNCATE") ) //$NON-NLS-1$
          {
            options.dataFlags |= 1;
          }
        }
      }

      options.batchMode = info.localBatch ? 0 : 1;

      options.batchSize = info.batchSize;

      options.autoCreateIndex = false;
      options.commitMode = info.commitMode;

      options.tableOptions = info.tableOptions;

      options.upsert = true;
      options.mergeRows = true;
      options.alterSchema = info.alterSchema;
      options.quoteNames = info.quoteNames;

      // set the time column, if one is available
      options.timeColumn = getTimeColumn() == NO_COLUMN ? null : getTimeColumn().getName();

      options.timeInterval = info.timeInterval;

      options.tempTable = null;

      options.includeAllColumns = !info.excludeNewColumns;

      options.tempTableName = info.tempTableName;
 
      options.mergeAlways = info.mergeAlways;
   		
   		options.innerBatchSize = info.innerBatchSize;
   		
   		options.providerOptions = info.providerOptions;

      options.skipColumnCheck = info.skipColumnCheck;

      options.deleteMode = info.deleteMode;

      options.skipSchemaChange = info.skipSchemaChange;

    }

    /**
     * A null or empty name is returned unchanged. Upper case takes precedence.
     */
    private String convertCase(String name, Boolean toUpper, Boolean toLower) {
      if (DriverUtils.isNullOrEmpty(name)) {
        return name;
      }

      // check if we are changing the case
      if (toUpper) {
        return name.toUpperCase();
      } else if (toLower) {
        return name.toLowerCase();
      }

      return name;
    }


    /**
     Tracks the start and end time of the current replication window.
     */
    class ReplicationWindow {
      private ReplicateTarget target;

      public DateCalculator start;
      public DateCalculator end;
      public CompareOp startOp;
      public CompareOp endOp;


      /**
       * The first window starts at the last modified time from the status table and is exclusive
       * (>), because that row was already copied. Without a status entry, it starts at the
       * statement's start date, or else at the resolved minimum date, and both of those are
       * inclusive (>=). If no start is found, start and end stay null and the whole table is read
       * in one unfiltered pass.
       */
      public ReplicationWindow(ReplicateTarget target, DateCalculator lastModified) throws Exception {
        this.target = target;
        startOp = CompareOp.BIGGER;
        endOp = CompareOp.SMALLER_EQUAL;

        // build the date range; if no date is useful for filtering, do not add a where clause
        if (target.shouldUseWindow(lastModified)) {
          start = lastModified;
          if (start == null) {
            startOp = CompareOp.BIGGER_EQUAL;
            start = target.owner.getStartDate(target);
          }
          if (start == null) {
            start = target.owner.resolveStartDate(target);
          }
          if (start != null) {
            end = target.owner.applyTolerance(start, target.info.getInterval());
          }
        }
      }


      /**
       * Returns false when the last window had no upper bound, or when it reached endDate.
       * Otherwise the old end becomes the new exclusive start, so rows on the boundary are not
       * read twice.
       */
      public boolean advance() {
        // see if more data needs to be fetched
        if (end == null) {
          return false;
        } else if (target.owner.endDate != null && end.compareTo(target.owner.endDate) >= 0) {
          return false;
        }

        // advance the time window
        start = end;
        if (start != null) {
          startOp = CompareOp.BIGGER;
          end = target.owner.applyTolerance(start, target.info.getInterval());
        }

        return true;
      }
    }
  }


  class TableEntry extends ReplicateTarget {
    private CacheEntry cacheEntry;
    private SelectQuery selectQuery;


    public TableEntry(ReplicateStatement owner, PropertyPath table) {
      super(owner, table);

      // initialize the replication parameters object
      request = new ReplicateCommand(null);
      request.setTable(table);
      request.setParameters(owner.getQuery().getRequest().getParameters());
      request.setSettings(owner.getQuery().getRequest().getSettings());
    }


    @Override
    public void prepare() throws Exception {
      super.prepare();

      cacheEntry = owner.getCacheEntry(table);
      baseTable = qualifyTable(table);

      // build a SELECT statement for the table in the following format:
      // SELECT [<column1>, <column2>, ...]
      // FROM <table>

      // create a column for every base column
      columns = new NodeList<ColumnNode>();
      // Pseudo columns are left out of the generated SELECT.
      for (ColumnInfo3 column : cacheEntry.getColumns()) {
        if (!DriverUtils.toBoolean(column.getProperty("IsPseudoColumn"), false)) { //$NON-NLS-1$
          columns.add(mapColumn(new ExpressionColumn(qualifyTable(table), column.getName())));
        }
      }

      // build the select statement
      selectQuery = new SelectQuery(null);
      selectQuery.setTable(baseTable);
      selectQuery.setColumns(columns);

      // build the base output table
      outputTable = mapTable(new PropertyPath(table.getName()));
    }


    @Override
    public void removeColumn(String name) throws Exception {
      ColumnNode column = findColumn(name);
      if (column != null) {
        columns.remove(column);
      }
    }


    @Override
    public PropertyPath getSourceTable() {
      return baseTable;
    }

    @Override
    public SqlNode getNode() {
      return selectQuery;
    }

    @Override
    public PropertyPath getOutputTable() {
      return outputTable;
    }

    @Override
    public ColumnNode getTimeColumn() {
      // The result is cached, and so is NO_COLUMN, so the lookup runs once per prepare. The first
      // configured time column present in the cache entry wins.
      if (timeColumn == null) {
        String[] columnNames = ReplicationLogger.getTimeColumns(owner.session, table, owner.context);
        CacheEntry entry = getCacheEntry((PropertyPath) null);

        // look into the cache entry for a matching time column
        for (String columnName : columnNames) {
          if (entry.hasColumn(columnName)) {
            timeColumn = new ExpressionColumn(columnName);
            break;
          }
        }

        if (timeColumn == null) {
          timeColumn = NO_COLUMN;
        }
      }

      return timeColumn;
    }

    @Override
    protected CacheEntry getCacheEntry(PropertyPath tableRef) {
      return cacheEntry;
    }


    private ColumnNode findColumn(String name) {
      for (ColumnNode column : columns) {
        if (DriverUtils.equalsIgnoreCase(name, column.getName())) {
          return column;
        }
      }

      return null;
    }
  }



  class ExpressionTableEntry extends ReplicateTarget {
    private SqlNode node;
    private Hashtable<String, CacheEntry> cacheEntries;


    public ExpressionTableEntry(ReplicateStatement owner, String name, SqlNode node) {
      super(owner, new PropertyPath(name));
      this.node = node;
    }


    @Override
    public void prepare() throws Exception {
      super.prepare();

      cacheEntries = owner.buildCacheEntries(node);

      // set up the columns list for the table entry
      columns = new NodeList<ColumnNode>();
      for (ColumnNode column : node.getColumns()) {
        columns.add(mapColumn((ColumnNode)column.clone()));
      }

      // build the base output table
      outputTable = mapTable(request.getParent());
    }


    @Override
    public void removeColumn(String name) throws Exception {
    }


    @Override
    public PropertyPath getSourceTable() {
      // only return a table if the query reads a single table
      if (node instanceof SelectQuery && ((SelectQuery)node).getTables().size() > 1) {
        return null;
      } else {
        return node.getParent();
      }
    }

    @Override
    public SqlNode getNode() {
      return node;
    }

    @Override
    public PropertyPath getOutputTable() {
      return outputTable;
    }


    @Override
    public ColumnNode getTimeColumn() {
      if (timeColumn == null) {
        // gather a list of tables used in the query
        SqlNode selectQuery = getNode();
        NodeList<PropertyPath> nodeList;
        if (selectQuery instanceof SelectQuery) {
          nodeList = ((SelectQuery)selectQuery).getTables();
        } else {
          nodeList = new NodeList<PropertyPath>();
          nodeList.add(selectQuery.getParent());
        }

        // for each table, search the cache entry for the last modified date time column name
        for (PropertyPath table : nodeList) {
          String[] columnNames = ReplicationLogger.getTimeColumns(owner.session, table, context);
          CacheEntry entry = getCacheEntry(table);

          for (String columnName : columnNames) {
            if (entry.hasColumn(columnName)) {
              // determine whether the column is a pseudo column
              boolean isPseudo = false;
              try {
                isPseudo = DriverUtils.toBoolean(entry.getColumnProperty(columnName, "IsPseudoColumn"), false); //$NON-NLS-1$
              } catch (Exception ex) {
                if (context != null) {
                  context.log(
                      2,
                      "["+owner.session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
                      "\t[SQL |Transc] ", //$NON-NLS-1$
                      DriverUtils.getMessage(ex));
                }
              }

              if (isPseudo) {
                try {
                  columnName = entry.getColumnName(columnName);
                  // The column is qualified with its table only when the query reads several
                  // tables.
                  timeColumn = new ExpressionColumn(nodeList.size() > 1 ? table : null, columnName);
                } catch (SqlException ex) {
                  if (context != null) {
                    context.log(
                        2,
                        "["+owner.session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
                        "\t[SQL |Transc] ", //$NON-NLS-1$
                        DriverUtils.getMessage(ex));
                  }
                }
                break;
              }

              // look for a column in the query that refers to the time column, and
              // use that column name as the actual time column name
              ColumnNode column = selectQuery.findColumn(table.getAlias(), columnName);
              if (column != null) {
                timeColumn = new ExpressionColumn(column.getName());
                break;
              }

              // if "table.*" is found on the select list, use the column of the table
              if (hasStarColumn(selectQuery, table)) {
              	try {
                  columnName = entry.getColumnName(columnName);
                  timeColumn = new ExpressionColumn(nodeList.size() > 1 ? table : null, columnName);
                } catch (SqlException ex) {
                  if (context != null) {
                    context.log(
                        2,
                        "["+owner.session.getId()+"|Q-Id]"+ //$NON-NLS-1$ //$NON-NLS-2$
                        "\t[SQL |Transc] ", //$NON-NLS-1$
                        DriverUtils.getMessage(ex));
                  }
                }
              }
              
              // The first configured name present in the table ends the search in that table, even
              // when no usable column was built from it.
              break;
            }
          }
        }

        // always use no column if none is found
        if (timeColumn == null) {
          timeColumn = NO_COLUMN;
        }
      }

      return timeColumn;
    }

    @Override
    protected CacheEntry getCacheEntry(PropertyPath table) {
      String key = table.getName().toLowerCase();
      if (cacheEntries.containsKey(key)) {
        return cacheEntries.get(key);
      }
      return null;
    }
    
    
    /**
     * A bare "*" matches any table. "alias.*" is resolved through findByName before comparing base
     * table names.
     */
    private boolean hasStarColumn(SqlNode selectQuery, PropertyPath table) {
      // determine if a star column selects from the given table: "*" or "table.*"
    	for (ColumnNode column : selectQuery.getColumns()) {
      	if (column instanceof StarColumnRef) {
	        PropertyPath starTable = column.getTable();
	        if (starTable == null) {
	        	return true;
	        }
	
	        // determine if the star table is the same as the passed-in table
	        String baseTableName = selectQuery.findByName(starTable.getName()).getName();
	        if (DriverUtils.equalsIgnoreCase(baseTableName, table.getName())) {
	        	return true;
	        }
	      }
	    }
    	
    	return false;
    }
  }


  /**
   Reads the first row of a replication result.
   */
  class ResultParser {
    public DateCalculator lastRecordTime;
    public int affectedRows;
    public String errorMessage;
    
    private DataSet result;


    public ResultParser(DataSet result) {
      this.result = result;
    }


    /**
     * Only the first row is read. Columns that are missing or null leave the defaults: a null
     * time, 0 rows and a null error.
     */
    public void read() throws Exception {
      if (result.next()) {
        // read the first row of replication result into the record time and affected rows
        CacheEntry entry = new CacheEntry(result.getColumns());

        int index = entry.indexOf("LAST_RECORD_MAX_TIME", null); //$NON-NLS-1$
        if (index > -1) {
          Object value = result.getValue(index, Types.TIMESTAMP);
          if (value != null) {
            lastRecordTime = (DateCalculator)value;
          }
        }
        index = entry.indexOf("AFFECTED_ROWS", null); //$NON-NLS-1$
        if (index > -1) {
          Object value = result.getValue(index, Types.INTEGER);
          if (value != null) {
            affectedRows = (Integer)value;
          }
        }
        index = entry.indexOf("LAST_ERROR_MESSAGE", null); //$NON-NLS-1$
        if (index > -1) {
          errorMessage = (String)result.getValue(index, Types.VARCHAR);
        }
      }
    }
  }


  /**
   Holds the query and parameters needed to replicate a single time interval of data.
   */
  class ReplicateRequest {
    public final NameParser query;
    public final DateCalculator start;
    public final DateCalculator end;
    public DateCalculator lastRecordTime;
    public int affectedRows;
    public String errorMessage;
    public ItemList params;


    public ReplicateRequest(NameParser sql, DateCalculator start, DateCalculator end, ItemList baseParams) {
      this.query = sql;
      this.start = start;
      this.end = end;
      this.lastRecordTime = null;
      this.affectedRows = 0;
      this.errorMessage = null;
      this.params = baseParams;
    }


    /**
     Creates the replication request parameters for the current replication window.

     @return A list of parameters consisting of un-windowed parameters plus any window parameters.
     */
    public ItemList buildParams() {
      // Builds a new list each call, so the base parameters are never changed. Base parameters
      // come first. The window end is added only together with a start, matching the conditions in
      // buildRequest.
      ItemList list = new ItemList();
      if (this.params != null) {
        for (ParamInfo param : this.params) {
          list.add(param);
        }
      }

      if (start != null) {
        list.add(new ParamInfo(REPL_PARAM_PREFIX+"1", Types.TIMESTAMP, start)); //$NON-NLS-1$
        if (end != null) {
          list.add(new ParamInfo(REPL_PARAM_PREFIX+"2", Types.TIMESTAMP, end)); //$NON-NLS-1$
        }
      }

      return list;
    }
  }

}
