/*
 * Compares a table's rows in a data source with the rows held in its cache, and can repair the
 * differences. execute picks the key columns and the primary key column, which is compared as a
 * date. It builds one select for each side with the keys first and the date column last, and
 * loadRows turns each result into a table keyed by the key values. countMissingRows sorts rows
 * into the three instance lists, which the repair steps and the in-sync check then read, so it
 * must run before them. The returned data set carries only the count of differing rows.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CheckCacheExecutor {

  private static final String MSG_DATE_RANGE_UNSUPPORTED = "This table does not support a date range for the CHECKCACHE statement.";
  private static final String MSG_NO_PRIMARY_KEY = "Table does not have a primary key which is required for CHECKCACHE to continue";
  private static final String MSG_COMPLETE = "CheckCache complete.";
  private final static String MSG_EXECUTING_QUERY = "Executing query: ";
  private final static String MSG_IN_SYNC = "No inconsistencies found. Database is in-sync.";
  private final static String MSG_MISSING_IN_CACHE = "Record from source with [{0}] = '{1}' could not be found in the cache.";
  private final static String MSG_OUT_OF_DATE = "Record from source with [{0}] = '{1}' is out of date in the cache.";
  private final static String MSG_MISSING_IN_SOURCE = "Record from cache with [{0}] = '{1}' could not be found in the data source.";
  private final static String MSG_DELETING = "Deleting record(s) from cache with [{0}] = '{1}'";
  private static final String TEMP_TABLE_NAME = "acme_cc_temp";
  private static final String PARAM_PREFIX = "p";

  private Config connection;
  private MessageLog log;
  private boolean ignoreCase;

  // Rows found to be out of sync
  private ArrayList<CacheRow> missingInCache = new ArrayList<CacheRow>();
  private ArrayList<CacheRow> missingInSource = new ArrayList<CacheRow>();
  private ArrayList<CacheRow> outOfDate = new ArrayList<CacheRow>();

  public CheckCacheExecutor(Config connection) {
    this.connection = connection;
    // The same object serves as the message log, so Config must also be assignable to MessageLog.
    this.log = connection;
  }

  public DataSet execute(DataContext context, CheckCacheStatement command) throws Exception {
      // The provider's ignoreCase setting decides whether date parameters are normalized before
      // they are bound.
      ignoreCase = TableInfo.lookup(connection.getProviderName(),null,null).ignoreCase;
      PropertyPath tableName = command.getTable();
      ColumnInfo3[] columns = ReplicationLogger.getColumns((ConnectionProperties4)connection, tableName.getCatalog(), tableName.getSchema(), tableName.getName());
 
      // Check for Keys
      NodeList<ColumnNode> keyExp = collectKeyColumns(columns);
      // A table without key columns cannot be compared, so it falls through to the error at the
      // end.
      if (keyExp != null && keyExp.size() != 0) {
        String primaryKeyName = findPrimaryKeyName(columns, tableName);
        ColumnInfo3 cDate = findDateColumn(columns);

        NodeList<ColumnNode> cacheKeyExp = keyExp;
        NodeList<ColumnNode> sourceKeyExp = keyExp;
    
        if (connection.getBoolean(ConfigKey.CheckCacheUseParentId) && cDate != null) {
          // use the key column for select queries against the cache
          // use the referenced parent column for the source query
          cacheKeyExp = new NodeList<ColumnNode>();
          cacheKeyExp.add(new ExpressionColumn(cDate.getName()));

          String parent = DriverUtils.split(cDate.getReference(), true, ".")[1];
          sourceKeyExp = new NodeList<ColumnNode>();
          sourceKeyExp.add( new ExpressionColumn(parent));
        }

        // Load the misssing and unmatched rows
        SqlNode sourceQuery = buildSourceQuery(command, sourceKeyExp, primaryKeyName);
        SqlNode cacheQuery = buildCacheQuery(command, cacheKeyExp, primaryKeyName);

        // Cache rows come from the connection's own context and source rows from the caller's
        // context, and both get the same date range.
        Hashtable<String, CacheRow> fromCache = loadRows(connection.getConnection(false), cacheQuery, primaryKeyName, command.getFromDate(), command.getToDate());
        Hashtable<String, CacheRow> fromSource = loadRows(context, sourceQuery, primaryKeyName, command.getFromDate(), command.getToDate());
    
        // Perform the compare and return the EmptyDataSet containing the # of rows
        int totalRows =  countMissingRows(fromCache, fromSource, sourceKeyExp, primaryKeyName);

        // Load missing rows and update the relevant parties
        if (command.isRepair() && !command.skipRefresh()) {
          // Rows missing from the cache and stale rows are both refreshed with the same per-key
          // select; the cache table is passed first and the compared table second.
          refreshRows(command.getCacheTable(), tableName, cacheKeyExp, missingInCache);
          refreshRows(command.getCacheTable(), tableName, cacheKeyExp, outOfDate);
        }
        if (command.isRepair() && !command.skipDelete()) {
          // deleteRows checks each row again before it removes anything.
          deleteRows(command.getCacheTable(), tableName, cacheKeyExp, missingInSource);
        }

        // The in-sync message appears only when all three lists are empty.
        if (missingInCache.size() == 0 && outOfDate.size() == 0 && missingInSource.size() == 0) {
          log.log(MSG_IN_SYNC, 1);
        }

        log.log(MSG_COMPLETE, 1);
        // The count reports the differences found, not the rows repaired, and is the same whether
        // or not repair ran.
        return new EmptyDataSet(connection, null).setCount(totalRows).build();
      } else {
        throw ErrorFactory.create("", "The \"{0}\" table does not support CHECKCACHE statement, because the \"{1}\" does not have the primary key.", new Object[] {tableName.getName(), tableName.getName()});
      }
  }

  /**
   * Returns rows keyed by their length-prefixed key values, so "1","23" and "12","3" differ. A
   * later row with the same key replaces an earlier one.
   */
  private Hashtable<String, CacheRow> loadRows(DataContext context, SqlNode srcQuery, String primaryKeyName, Expression fromDate, Expression toDate) throws Exception {
    // With a date column, that column is the last one selected: it is filtered by the optional
    // range and read into row.key instead of being added to the key string.
    boolean byDate = !DriverUtils.isEmpty(primaryKeyName);
    ItemList params = new ItemList();
    AbstractRowProcessor filter = null;
    Object fromValue = null, toValue = null;

    if (byDate) {
      // Get the From Date Value
      DateCalculator fromCalc = evaluateValue(fromDate);
      DateCalculator toCalc = evaluateValue(toDate);
      if (fromCalc != null) {
        // A from date alone gives col >= @1, a to date alone gives col <= @1, and both give col >=
        // @1 AND col <= @2, so parameter numbering always starts at 1.
        BinaryPredicate fromFilter = new BinaryPredicate(new ExpressionColumn(primaryKeyName), CompareOp.BIGGER_EQUAL, new ColumnRef("@1"));
        params.add(new ParamInfo("1", 93, ignoreCase ? fromCalc.normalize() : fromCalc));
        if (toCalc != null) {
          BinaryPredicate toFilter = new BinaryPredicate(new ExpressionColumn(primaryKeyName), CompareOp.SMALLER_EQUAL, new ColumnRef("@2"));
          params.add(new ParamInfo("2", 93, ignoreCase ? toCalc.normalize() : toCalc));
          filter = new BinaryExpression(fromFilter, LogicOperator.And, toFilter);
        } else {
          filter = fromFilter;
        }
      } else if (toCalc != null) {
        filter = new BinaryPredicate(new ExpressionColumn(primaryKeyName), CompareOp.SMALLER_EQUAL, new ColumnRef("@1"));
        params.add(new ParamInfo("1", 93, ignoreCase ? toCalc.normalize() : toCalc));
      }
      // The range is ANDed onto any existing WHERE, which changes srcQuery itself.
      if (filter != null) {
        if (srcQuery.getWhere() == null) {
          srcQuery.setWhere(filter);
        } else {
          srcQuery.setWhere(new BinaryExpression(srcQuery.getWhere(), LogicOperator.And, filter));
        }
      }
    }
    QueryBuilder qb = QueryBuilder.forDialect(connection.getDialect());
    qb.write(srcQuery);
    String strSelect = qb.getSql();

    BatchQuery batch = BatchQuery.parse(strSelect);
    DataStatement datastatement = null;
    DataSet rowset = null;
    Hashtable<String, CacheRow> table = null;
    String key; 
    try {
      datastatement = context.prepare(new Command(batch, 1));
      rowset = context.execute(datastatement, params, 0);
      // The result table is created only after the query has run, so a failure propagates without
      // returning a partial table.
      table = new Hashtable<String, CacheRow>();
      int cols = rowset.getColumnCount();

      while (rowset.next()) {
        // Each key is built from the non-date columns in select order; for example, the values
        // "ab" and then null give the key "2:ab-;".
        key = "";
        CacheRow row = new CacheRow();
        row.values = (byDate) ? new String[ cols - 1 ] : new String[ cols ];
        for (int i = 0; i < cols; i++) {
          if (byDate && i == cols - 1) {
            row.key = (DateCalculator) rowset.getValue(i, 93);
          } else {
            row.values[i] = (String) rowset.getValue(i, 12);
            // A null value adds a distinct marker to the key.
            key += (row.values[i] == null) ? "-;" : row.values[i].length() + ":" + row.values[i];
          }
        }
        table.put(key, row);
      }
    } finally {
      if (rowset != null)
        rowset.close();
      if (datastatement != null)
        datastatement.close();
    }
    return table;
  }

  /**
   * Replaces the columns of the user's source select, or of a plain select on the compared table,
   * with a copy of the key columns plus the date column last, which is the order loadRows expects.
   */
  private SqlNode buildSourceQuery(CheckCacheStatement command, NodeList<ColumnNode> keyExp, String primaryKeyName) {
    SqlNode srcQuery = null;
    if (command.getSourceSelect() != null && command.getSourceSelect().hasQuery()) {
      srcQuery = command.getSourceSelect().getQuery();
    } else {
      srcQuery = new SelectStatement(null);
      srcQuery.setTable(command.getTable());       
    }
    NodeList<ColumnNode> cols = (NodeList<ColumnNode>) keyExp.clone();
    if (!DriverUtils.isEmpty(primaryKeyName)) {
      cols.add(new ExpressionColumn(primaryKeyName));  
    }
    srcQuery.setColumns(cols);
    return srcQuery;
  }

  /**
   * Mirrors buildSourceQuery against the cache table with the same column order, so keys from both
   * sides compare as equal strings.
   */
  private SqlNode buildCacheQuery(CheckCacheStatement command, NodeList<ColumnNode> keyExp, String primaryKeyName) {
    SqlNode cacheQuery = new SelectStatement(null);
    cacheQuery.setTable(command.getCacheTable());
    NodeList<ColumnNode> cacheKey = (NodeList<ColumnNode>) keyExp.clone();

    if (!DriverUtils.isEmpty(primaryKeyName)) {
      cacheKey.add(new ExpressionColumn(primaryKeyName));  
    }
    cacheQuery.setColumns(cacheKey);
    return cacheQuery;
  }

  /**
   * Returns the key columns in table order, or an empty list when no column is marked as a key.
   */
  private NodeList<ColumnNode> collectKeyColumns(ColumnInfo3[] columns) {
    NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
    String name = "";
    for (ColumnInfo3 column : columns) {
      name = column.getName();
      if ( column.isKey() ) { 
        cols.add(new ExpressionColumn(name));
      }
    }
    return cols;
  }

  private ColumnInfo3 findDateColumn(ColumnInfo3[] columns) { 
    // First key column that references a parent
    for (ColumnInfo3 column : columns) {
      if ( column.isKey() && !DriverUtils.isEmpty(column.getReference())) { 
        return column;
      }
    }
    return null;
  }

  /**
   * Walks the primary key names in their order and returns the first that matches a column name,
   * or null when none match or no keys come back; both loops stop at the first match.
   */
  private String findPrimaryKeyName(ColumnInfo3[] columns, PropertyPath tableName) throws SqlException {
    String[] primaryKey = ReplicationLogger.getPrimaryKeys(connection, tableName, connection.getCatalog());
    String primaryKeyName = null;
    if (primaryKey != null) {
      // Search in available columns for PK (first that we find)
      for (String pk : primaryKey) {
        for (ColumnInfo3 column : columns) {
          if (DriverUtils.sameName(pk,column.getName())) {
            primaryKeyName = pk;
            break;
          }
        }
        if (!DriverUtils.isEmpty(primaryKeyName)) {
          break;
        }
      }
    }       
    return primaryKeyName;
  }

  // Compare row by row
  // Returns the # of rows that are outofsync with the cache
  private int countMissingRows(Hashtable<String, CacheRow> fromCache, Hashtable<String, CacheRow> fromSource, NodeList<ColumnNode> keyExp, String pk) throws Exception {
    // Example: source keys {A, B} and cache keys {B, C}, where B's dates differ, give A missing in
    // cache, B out of date and C missing in source, and a return value of 3.
    Enumeration<String> keys = fromSource.keys();

    CacheRow row, compareRow;
    int c = 0;
    boolean date = !DriverUtils.isEmpty(pk);

    // Search source rowset for unmatched and missing rows
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      row = fromSource.get(key);
      // A matched key is removed from fromCache, so after this loop fromCache holds only rows
      // missing from the source; the caller's table is changed by this.
      if (fromCache.containsKey(key)) {
        // Without a date column, matching keys count as in sync; with one, a pair is out of date
        // when either date is null or the two differ.
        if (date) {
          CacheRow compare = fromCache.get(key);
          if (compare.key == null || row.key == null || !compare.key.isSame(row.key)) { 
            outOfDate.add(row);
            logMessage(MSG_OUT_OF_DATE, keyExp, row, 2);
            c++;
          }
        }
        fromCache.remove(key);
      } else {
        logMessage(MSG_MISSING_IN_CACHE, keyExp, row, 2);
        missingInCache.add(row);
        c++;
      }
    }
        
    // Search cachetable rowset for unmatched rows
    if (fromCache.size() > 0) {
      keys = fromCache.keys();
      while (keys.hasMoreElements()) {
        row = fromCache.get(keys.nextElement());
        missingInSource.add(row);
        logMessage(MSG_MISSING_IN_SOURCE, keyExp, row, 2);
        c++;
      }
    }   

    return c; 
  } 

  private String buildSelectQuery(PropertyPath srcTable, PropertyPath cacheTable, NodeList<ColumnNode> keyExp) throws Exception {
    SelectStatement selectQuery = new SelectStatement(null);
    selectQuery.setTable(cacheTable);
    NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
    cols.add(new StarColumnRef());
    selectQuery.setColumns(cols);
    selectQuery.setWhere(buildKeyCondition(keyExp));
    SqlQuery top = new SqlQuery(null);
    top.setTable(srcTable);
    top.setSelect(selectQuery);
    QueryBuilder qb = QueryBuilder.forDialect(connection.getDialect());
    qb.write((SqlNode) top);
    return qb.getSql();
  }

  /**
   * Renders a DELETE on the given table with the same key condition, so it takes the same p-named
   * parameters as buildSelectQuery.
   */
  private String buildDeleteQuery(PropertyPath table, NodeList<ColumnNode>keyExp) throws Exception {
    DeleteStatement delete = new DeleteStatement(null);
    delete.setTable(table);
    delete.setWhere(buildKeyCondition(keyExp));
    QueryBuilder qb = QueryBuilder.forDialect(connection.getDialect());
    qb.write((SqlNode) delete);
    return qb.getSql();
  }

  private int refreshRows(PropertyPath srcTable, PropertyPath cacheTable, NodeList<ColumnNode> keyExp, ArrayList<CacheRow> table) throws Exception {
    int c = 0;
    ItemList params = new ItemList();
    String strInsert = buildSelectQuery(srcTable, cacheTable, keyExp);

    // There is one parameter per key column, named p0, p1 and so on to match buildKeyCondition.
    // Each is refilled from row.values in order, which works because the key values come first in
    // that array, in key order.
    for (int i = 0; i < keyExp.size(); i++) {
      params.add(new ParamInfo(PARAM_PREFIX + i, null));
    }
    for (int i = 0; i < table.size(); i++) {
      CacheRow row = table.get(i);
      for (int k = 0; k < params.size(); k++) {
        params.get(k).setValue((Object) row.values[k]);
      }
      // A new statement is built for every row, and cache statements are given the fixed temp
      // table name.
      BaseStatement statement = new StatementFactory().create(connection, 1, strInsert);
      if (statement instanceof CacheStatement) {
        ((CacheStatement)statement).options.tempTableName = TEMP_TABLE_NAME;
      }
      DataSet rowset = null;
      try {
        rowset = statement.execute(params);
        // The summed counts are returned, though execute does not use them.
        c += rowset.getCount();
      } finally {
        if (rowset != null) {
          rowset.close();
        }
      }
    }
    return c;
  }

  /**
   * For each row missing from the source, first runs the same select as refreshRows.
   */
  private int deleteRows(PropertyPath srcTable, PropertyPath cacheTable, NodeList<ColumnNode> keyExp, ArrayList<CacheRow> table) throws Exception { 
    int c = 0;
    ItemList params = new ItemList();
    String strInsert = buildSelectQuery(srcTable, cacheTable, keyExp);
    String strDelete = buildDeleteQuery(srcTable, keyExp);

    for (int i = 0; i < keyExp.size(); i++) {
      params.add(new ParamInfo(PARAM_PREFIX + i, null));
    }
    StatementFactory factory = new StatementFactory();
    DataContext conn = connection.getConnection(false);

    for (int i = 0; i < table.size(); i++) {
      CacheRow row = table.get(i);
      for (int k = 0; k < params.size(); k++) {
        params.get(k).setValue((Object) row.values[k]);
      }
      BaseStatement statement = factory.create(connection, 1, strInsert);
      if (statement instanceof CacheStatement) {
        ((CacheStatement)statement).options.tempTableName = TEMP_TABLE_NAME;
      }
      int cnt = -1;
      DataSet rowset = null;
      try {
        rowset = statement.execute(params);
        cnt = rowset.getCount();
      } finally {
        if (rowset != null) {
          rowset.close();
        }
      }
      // Only a zero count from that select leads to the delete, which runs on the cache context
      // with the same parameters.
      if (cnt == 0) { 
        DataStatement datastatement = null;
        try {
          datastatement = conn.prepare(new Command(BatchQuery.parse(strDelete), 1));
          rowset = conn.execute(datastatement, params, 0);
        } finally {
          if (rowset != null) {
            rowset.close();
          }
          if (datastatement != null) {
            datastatement.close();
          }
        }
      }
    }

    return c;
  }

  private AbstractRowProcessor buildKeyCondition(NodeList<ColumnNode> keyExp) {
    AbstractRowProcessor predicate = null, leafnode = null;
    for (int i = 0; i < keyExp.size(); i++) {
      ColumnNode c = keyExp.get(i);
      leafnode = new BinaryPredicate(c, CompareOp.EQUAL, new ColumnRef("@" + PARAM_PREFIX + i));
      if (predicate == null) {
        predicate = leafnode;
      } else {
        predicate = new BinaryExpression(predicate, LogicOperator.And, leafnode);
      }
    }
    return predicate;
  }

  /**
   * Level -1 is always logged; any other level is logged only when it does not exceed the
   * connection's log level.
   */
  private void logMessage(String strMsg, NodeList<ColumnNode> keyExp, CacheRow row, int messageLogLevel) {
    if (messageLogLevel != -1 && messageLogLevel > connection.getLogLevel()) {
      return;
    }
    String msg, cols="", vals="";
    // Joins the key names and the matching row values with commas, for example Id,Region and 7,EU,
    // and passes them as the two format arguments.
    for (int i = 0; i < keyExp.size(); i++) {
      if (cols.length() > 0) {
        cols += ",";
        vals += ",";
      }
      cols += keyExp.get(i).getName();
      vals += row.values[i];
    }
    msg = DriverUtils.format(strMsg, new String[] { cols, vals});
    log.log(msg, messageLogLevel);
  }

  /**
   * A null bound gives null, meaning no filter on that side. A column reference is parsed from its
   * token text, a function call must evaluate to a DateCalculator, and anything else raises an
   * error.
   */
  private DateCalculator evaluateValue(Expression exp) throws Exception {
    if (exp == null) return null;
    if (exp instanceof ColumnRef) {
      // Inspect the token
      return DateCalculator.parse(exp.getToken().getValue().toString());  
    } else if (exp instanceof FunctionCall) {
      FunctionCall function = (FunctionCall)exp;
      FunctionContext functionContext = connection.getFunctionContext();
      // Evaluate the function
      Object value = new FunctionEvaluator().bind(exp).evaluate(functionContext, null);
      // Inspect the value
      if (value instanceof DateCalculator) {  
        return (DateCalculator) value;  
      } else {
        throw ErrorFactory.create("", "The method '{0}' is not supported yet.", new Object[] {function.getName()});  
      }
    } else {
      String strVal = exp.hasToken()? exp.getToken().getValue().toString():"";
      throw ErrorFactory.create("", "Unexpected token encountered: [{0}].", new Object[] {strVal});
    }        
  }

  /**
   * values holds the key column strings; key holds the row's date and keeps its zero default when
   * no date column is selected.
   */
  class CacheRow {
    public String[] values = null;
    public DateCalculator key = new DateCalculator(0l);
  }
}
