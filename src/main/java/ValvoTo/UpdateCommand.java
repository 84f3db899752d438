package ValvoTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Runs an UPDATE either as is or by first reading the affected rows' keys and then updating them.
 * The path taken is chosen by the optimization level.
 */
class UpdateCommand extends SqlCommand {
  /**
   * Column property that, when true on a non-key column, lets it appear in a key-only WHERE
   * clause.
   */
  public static String IS_VALID_IN_WHERE = "IsValidInWhere";
  /**
   * Set by getOptimization during prepare and read by execute, so prepare must run first. Nothing
   * in this class resets it to false.
   */
  private boolean hasPlaceholderColumns;

  @Override
  protected DataSet execute() throws Exception {
    // 0 runs the default path. 1 uses a temp-table transfer. Any other value updates row by row.
    if (optimization == 0) {
      return super.executeDefault();
    } else {
      DataSet sourceData = null;
      try {
        if (hasPlaceholderColumns) {
          sourceData = queryRowsWithPlaceholders();
          if (optimization == 1)
            return updateRowsWithPlaceholders(sourceData);
          else
            return updateRowsBatched(sourceData, null);
        } else {
          sourceData = queryRowsByKey();
          if (optimization == 1)
            return updateRowsWithCache(sourceData);
          else
            return updateRowsIndividually(sourceData, null);
        }
      } finally {
        // The source rows are closed even when the update throws.
        if (sourceData != null) sourceData.close();
      }
    }
  }

  /**
   * Analyze command.
   */
  @Override
  protected void validate() throws Exception {
    super.validate();

    // When checkOperation is set and the connection reports the operation unsupported, an UPDATE
    // with a select node is rejected before running.
    if (checkOperation && !connection.isOperationAllowed(4) &&
        statement.getSelectNode() != null) {
      throw ErrorFactory.create("UpdateStatement", "The provider does not allow the \"{0}\" operation.", new Object[]{"UPDATE"});
    }
  }

  /**
   * Gather statement information before optimization.
   */
  @Override
  protected void prepare() throws Exception {
    if (!connection.isAnalysisSkipped()) {
      initialize();
      // isCacheable loads tableColumns and normalizes the statement as side effects.
      // applyCachedRows returns early without tableColumns, so it must run after this line.
      if (isCacheable()) targetTable = getTargetTable();
      applyCachedRows(connection, statement.getSelectNode(), tableColumns);
      if (rewriteEnabled)
        rewrite();

      // When non-key columns are not allowed in WHERE, only the key filter is applied. The
      // optimization level is left unchanged.
      if (!connection.getBooleanProperty("AllowNonKeyColumnInWhereClause", true)) {
        if (null == tableColumns)
          tableColumns = connection.getTableInfos(statement.getRootNode());

        KeyFilterFinder finder = new KeyFilterFinder(tableColumns, getTargetTable(), true);
        // There are keys in the where clause
        if (finder.hasKeys(statement))
          applyKeyFilter(statement);
        return;
      }

      // determine the optimization type for the update
      optimization = getOptimization(getSourceData(), statement.getRootNode());
    }
  }

  /**
   * Check to see if it is possible to perform a cached update.
   */
  @Override
  public boolean isCacheable() throws Exception {
    if (null == tableColumns)
      tableColumns = connection.getTableInfos(statement.getRootNode());

    normalizeStatement(statement);
    return super.isCacheable();
  }

  @Override
  public void normalizeStatement(NameParser singleTable) throws Exception {
    super.normalizeStatement(singleTable);
  }

  /**
   * Determine if the select node has a subquery.
   */
  @Override
  protected boolean hasBatchSelect() {
    return statement != null && statement.getSelectNode() != null && statement.getSelectNode().getSubquery() != null;
  }

  /**
   * Get the table of the select node's subquery.
   */
  @Override
  protected PropertyPath getBatchTable() {
    // Returns null exactly when hasBatchSelect is false.
    if (statement != null && statement.getSelectNode() != null && statement.getSelectNode().getSubquery() != null)
      return statement.getSelectNode().getSubquery().getMainTable();
    return null;
  }

  /**
   * Determine if batch operations are supported.
   */
  @Override
  protected boolean isBatchSupported() {
    // Batching is allowed in General mode or when the statement's batch hint contains BULK_UPDATE.
    return StringHelper.equalsIgnoreCase("General", connection.getString(ConnectionProperty.BatchOperationMode)) ||
        StringHelper.containsToken(connection.getBatchHint(statement.getRootNode()), "BULK_UPDATE");
  }

  /**
   * Build a string for transferring the rows between connections.
   */
  @Override
  protected String buildBulkUpdateSql(NodeList<ColumnNode> columns, ColumnInfo3[] keyColumns) throws Exception {
    SqlGenerator generator = SqlGenerator.getInstance();
    String columnList = generator.formatColumnList(columns);

    // Key columns are appended after the SET columns. For example, with column list "a, b" and key
    // id, the text is "UPDATE <table> (a, b, [id]) (SELECT a, b, [id] FROM <temp table>)".
    StringBuilder fields = new StringBuilder(columnList);
    for (ColumnInfo3 keyColumn : keyColumns) {
      fields.append(", [").append(keyColumn.getName()).append("]");
    }

    // build select statement
    columnList = fields.toString();
    fields.setLength(0);
    String table = generator.formatTable(targetTable);
    String tempTable = generator.formatTable(TempTables.getTempTable(targetTable));
    fields.append("UPDATE ").append(table).append(" ").
        append("(").append(columnList).append(") ").
        append("(SELECT ").append(columnList).append(" FROM ").append(tempTable).append(")");

    return fields.toString();
  }

  /**
   * Get optimization type for cached data.
   *
   * @param data          The row being updated.
   * @param statementNode The partial statement.
   * @return The type of optimization.
   */
  @Override
  protected int getOptimization(SourceData data,
                                SqlNode statementNode)
      throws Exception {
    if (targetTable == null ||
        StringHelper.isNullOrEmpty(targetTable.getName()))
      return 0;

    if (hasBatchSelect())
      return 0;

    // When updates without a key are allowed, the default path is kept unless subquery updates are
    // disabled and the filter contains a CastExpression.
    if (connection.getBoolean(ConnectionProperty.AllowUpdatesWithoutKey, false)) {
      if (connection.getBoolean(ConnectionProperty.AllowUpdateWithSubQuery, true))
        return 0;

      if (statement.getRootNode() == null ||
          statement.getRootNode().getFilter() == null) {
        return 0;
      } else {
        Expression predicate = statement.getRootNode().getFilter();
        if (!hasSubqueryCondition(predicate))
          return 0;
      }
    }

    // nothing to optimize when the analysis is complete
    StatementMetadata md = connection.getMetadataAnalyzer().analyze(new Command(statement, context, null, null));
    // A fully analyzed statement is left to the default path.
    if (AnalysisState.Complete == md.getContext())
      return 0;

    // perform additional analysis to determine the type of optimization
    SelectNode select = statement.getSelectNode();
    // This side effect drives execute. Any SET value that is a column reference or a function call
    // switches to the placeholder paths.
    if (select != null) {
      NodeList columns = select.getColumns();
      if (columns != null) {
        for (int i = 0; i < columns.size(); i++) {
          ColumnNode node = (ColumnNode) columns.get(i);
          SqlExpr expr = node.getExpression();
          if (expr instanceof ExpressionColumn ||
              expr instanceof FunctionCall) {
            hasPlaceholderColumns = true;
            break;
          }
        }
      }
    }

    // create the temporary column list
    NodeList allKeys = new NodeList();
    NodeList nondefinedAllKeys = new NodeList();

    ColumnInfo3[] columns = getKeyColumns(data);
    for (ColumnInfo3 column : columns) {
      String fieldName = column.getName();

      // Key columns must appear in the WHERE clause. Non-key columns flagged IsValidInWhere may
      // appear there but are not required.
      boolean isValidInWhere = StringHelper.parseBoolean(column.getProperty(IS_VALID_IN_WHERE), false);
      if (column.isKey())
        allKeys.add(new ExpressionColumn(fieldName, fieldName));
      else if (isValidInWhere)
        nondefinedAllKeys.add(new ExpressionColumn(fieldName, fieldName));
    }

    // get the statement where clause
    AbstractRowProcessor wc = statementNode.getFilter();

    if (!hasPlaceholderColumns &&
        isWhereCoveredByKeys(wc, allKeys, nondefinedAllKeys)) {
      if (null == tableColumns)
        tableColumns = connection.getTableInfos(statement.getRootNode());

      validateKeyFilter(statement.getSelectNode(), tableColumns);
      return 0;
    } else if (StringHelper.equalsIgnoreCase("General", connection.getString(ConnectionProperty.BatchOperationMode))) {
      return 2;
    } else {
      if (isBatchSupported())
        return 1;
      else
        return 2;
    }
  }

  /**
   * Determine if the expression tree contains a CastExpression predicate.
   *
   * @param expr The expression.
   * @return True if such a predicate is found; false otherwise.
   */
  private boolean hasSubqueryCondition(Expression expr) {
    // The search descends only through BinaryExpression nodes and checks the right side before the
    // left. A predicate other than CastExpression ends the search with false.
    if (expr instanceof BinaryPredicate) {
      if (expr instanceof CastExpression)
        return true;
    } else if (expr instanceof BinaryExpression) {
      BinaryExpression bexpr = (BinaryExpression) expr;
      if (hasSubqueryCondition(bexpr.getRight()))
        return true;
      if (hasSubqueryCondition(bexpr.getLeft()))
        return true;
    }

    return false;
  }

  /**
   * Get the literal type code for the connection, resolving it once.
   *
   * @return The literal type code.
   */
  @Override
  protected int getLiteralType() {
    // 0 means not yet resolved. The resolved code is cached for later calls.
    if (literalType == 0)
      literalType = TypeHelper.resolveType(connection, 2);
    return literalType;
  }

  /**
   * Generate a select command that returns the designated columns.
   *
   * @param columns The columns to select.
   * @return The select statement.
   * @throws Exception Thrown if an error occurs.
   */
  protected String buildSelectSql(NodeList<ColumnNode> columns) throws Exception {
    SelectNode select = getStatement().getSelectNode();

    // we need to generate a statement for the entities defined
    SqlGenerator generator = SqlGenerator.getInstance();
    generator.setSelect(select);
    generator.setColumns(columns);

    // clear the filter
    generator.setFilter((AbstractRowProcessor) null);
    return generator.build();
  }

  /**
   * Generate a statement that selects the primary key columns.
   *
   * @param keyColumns The key columns representing the primary key.
   * @return The key column statement.
   * @throws Exception Thrown if an error occurs.
   */
  protected String buildPrimaryKeyUpdateSql(NodeList<ColumnNode> keyColumns) throws Exception {
    // Updates that go through key lookup need at least one key column.
    if (keyColumns.size() == 0) {
      throw new Exception("This update, delete or upsert operation requires a primary key.");
    }

    // initialize the command
    AbstractRowProcessor filter = getStatement().getRootNode().getFilter();
    SelectStatement2 select = new SelectStatement2(null);
    select.setColumns(keyColumns);

    // set the source information
    SelectNode source = statement.getSelectNode();
    // The key select reads from the statement's own tables when it has any. Otherwise it reads
    // from the target table.
    if (source != null &&
        source.getTables() != null &&
        source.getTables().size() > 0) {
      select.setSelectedColumns(source.getTables());
    } else {
      select.setParent(targetTable);
    }

    // initialize the filter
    if (filter != null)
      select.setWhereCondition(filter);

    SqlGenerator generator = SqlGenerator.getInstance();
    generator.setStatement((SqlNode) select);
    return generator.build();
  }

  /**
   * Determine if placeholder columns were detected in the select node.
   *
   * @return True if a column is an expression column or a function call;
   * false otherwise.
   */
  boolean getHasPlaceholderColumns() {
    return hasPlaceholderColumns;
  }

  //region Internal Implementation.

  /**
   * Query the data used to read the entities that need to be
   * updated.
   *
   * @return The DataSet containing the records.
   * @throws Exception Thrown if an error occurs.
   */
  private DataSet queryRowsByKey()
      throws Exception {
    DataSet sourceData = queryInListKeys(statement.getRootNode());
    if (sourceData != null)
      return sourceData;

    // query the key columns
    return executeQuery(buildKeyQuery(), parameters);
  }

  /**
   * Use the key columns and the primary table.
   *
   * @return The DataSet containing the records.
   * @throws Exception Thrown if an error occurs.
   */
  private DataSet queryRowsWithPlaceholders()
      throws Exception {
    // create the collection containing the temporary columns
    NodeList allKeys = new NodeList();
    NodeList nodes = statement.getRootNode().getColumns();
    for (int i = 0; i < nodes.size(); i++) {
      ColumnNode node = (ColumnNode) nodes.get(i);
      SqlExpr expr = node.getExpression();
      if (expr instanceof ExpressionColumn) {
        allKeys.add((ExpressionColumn) expr);
      } else if (expr instanceof FunctionCall) {
        allKeys.add((FunctionCall) expr);
      }
    }

    ColumnInfo3[] columns = getKeyColumns(getSourceData());
    for (ColumnInfo3 column : columns) {
      String fieldName = column.getName();
      boolean isdefinedColumn = column.isKey();
      if (isdefinedColumn) {
        PropertyPath table = findOwningTable(column);
        // Every key column must be found in one of the statement's tables, or the update stops
        // here.
        if (table == null)
          throw ErrorFactory.create("Update", "The table [{0}] does not exist.", new Object[]{column.getTableName()});

        allKeys.add(new ExpressionColumn(table, fieldName, fieldName));
      }
    }

    // The select lists placeholder expressions first, then the key columns. The placeholder update
    // paths depend on that order.
    return executeQuery(NameParser.parse(buildPrimaryKeyUpdateSql(allKeys)), parameters);
  }

  /**
   * Get the table that owns the specified column.
   */
  private PropertyPath findOwningTable(ColumnInfo3 column) {
    // The first FROM-list table whose join or parent chain contains the column's table wins.
    // Without a FROM list, the target table is searched.
    NodeList nodes = statement.getSelectNode().getTables();
    if (nodes != null && nodes.size() > 0) {
      PropertyPath table = null;
      for (int i = 0; i < nodes.size(); i++) {
        PropertyPath item = (PropertyPath) nodes.get(i);
        table = searchOwningTable(item, column);
        if (table != null)
          return table;
      }

      return null;
    } else {
      return searchOwningTable(targetTable, column);
    }
  }

  /**
   * Get the table that owns the specified column.
   */
  private PropertyPath searchOwningTable(PropertyPath head,
                                         ColumnInfo3 column) {
    if (head == null)
      return null;

    // Matching is by table name, ignoring case. The search checks the node itself, then its join
    // table, then its parent, depth first.
    if (StringHelper.equalsIgnoreCase(head.getName(),
        column.getTableName()))
      return head;

    PropertyPath table = null;
    JoinClause node = head.getHandler();
    if (node != null &&
        node.getTable() != null) {
      table = searchOwningTable(node.getTable(),
          column);
      if (table != null)
        return table;
    }

    if (head.getParent() != null) {
      table = searchOwningTable(head.getParent(), column);
      if (table != null)
        return table;
    }

    return null;
  }

  /**
   * Replace the row source data with a table filtered range of values.
   */
  private DataSet queryInListKeys(SqlNode node) throws Exception {
    CacheEntry keys = new CacheEntry();

    // create the lookup table keys
    ColumnInfo3[] columns = getKeyColumns(getSourceData());
    for (ColumnInfo3 column : columns) {
      if (column.isKey())
        keys.addColumn(column);
    }

    // don't optimize the data query with multiple keys
    ListDataSet retVal = null;
    List wc = new ArrayList();

    AbstractRowProcessor pred = node.getFilter();
    if (pred != null &&
        pred instanceof BinaryPredicate &&
        ((BinaryPredicate) pred).getLeftExpression() instanceof ExpressionColumn &&
        ((BinaryPredicate) pred).getCompareOperator() == CompareOp.IN) {
      BinaryPredicate paired = (BinaryPredicate) pred;
      ExpressionColumn lhe = (ExpressionColumn) paired.getLeftExpression();

      // The in-memory path applies only when there is exactly one key column and the filter is
      // "<that key> IN (...)". Names are compared case-sensitively here.
      if (keys.getColumnCount() == 1 &&
          lhe.getName().equals(keys.getColumn(0).getName())) {
        Expression expr = paired.getRightExpression();
        // Each list item becomes one row. For example, "id IN (1, 2, 3)" gives three rows with id
        // 1, 2 and 3, and no key query is sent to the server.
        if (expr instanceof InList) {
          Expression[] items = ((InList) expr).getItems();
          for (Expression item : items) {
            ColumnRef columnRef = (ColumnRef) item;
            ColumnReference nvp = ColumnReferenceFactory.createDefault();
            nvp.setValue(lhe.getName(), columnRef.getValue());
            wc.add(nvp);
          }
        }
      }
    }

    // An empty list or a non-matching filter returns null, so the caller falls back to querying
    // the keys.
    if (wc.size() > 0) {
      // build the unique one column statement wrapper
      Hashtable properties = new Hashtable();
      // The label "dummy" ties the select below to the column metadata registered under the same
      // name.
      properties.put("dummy", new CacheEntry(columns));

      // select the key column from the dummy table
      ColumnInfo3 col = keys.item(0);
      SqlNode s = new SelectStatement2(null);
      PropertyPath source = new PropertyPath("dummy");
      s.setParent(source);

      NodeList columns2 = new NodeList();
      ExpressionColumn term = new ExpressionColumn(source, col.getName());
      columns2.add(term);

      // assign the ranges
      s.setColumns(columns2);

      // just fill the new data source
      retVal = new ListDataSet(connection, s, wc);
      retVal.setTableColumns(properties);
    }

    return retVal;
  }

  /**
   * Build the physical statement for the data query.
   */
  private NameParser buildKeyQuery()
      throws Exception {
    NodeList allKeys = new NodeList();
    ColumnInfo3[] columns = getKeyColumns(getSourceData());
    for (ColumnInfo3 column : columns) {
      String fieldName = column.getName();
      boolean isPrimaryKey = column.isKey();
      if (isPrimaryKey)
        allKeys.add(new ExpressionColumn(fieldName, fieldName));
    }

    return NameParser.parse(buildPrimaryKeyUpdateSql(allKeys));
  }

  /**
   * Check to see if the statement uses a primary key in the where clause.
   *
   * @param root   The base statement.
   * @param source A collection of keys defining what must be matched.  Each column
   *               identifies the entity and key group.
   * @throws Exception Thrown if the key check fails.
   */
  private static void validateKeyFilter(SqlNode root,
                                        Hashtable<String, CacheEntry> source)
      throws Exception {
    if (root == null ||
        source == null)
      return;

    boolean selectLowered =
        root instanceof SelectNode &&
            ((SelectNode) root).getSubquery() != null;
    boolean deleteLowered =
        root instanceof DeleteStatement &&
            ((DeleteStatement) root).getSourceQuery() != null;

    // Statements whose rows come from a subquery or a source query skip the key check.
    if (!selectLowered &&
        !deleteLowered) {
      if (root instanceof SelectNode || root instanceof DeleteStatement) {
        // find the location of the key
        CacheEntry tempEntry = source.get(root.getLabel().toLowerCase());

        // get the where clause
        AbstractRowProcessor pred = root.getFilter();
        if (pred != null) {
          int count = 0;
          boolean matched = true;
          for (int i = 0; i < tempEntry.getColumnCount(); i++) {
            if (tempEntry.isKeyColumn(i)) {
              count++;

              // the field must match the position
              ColumnInfo3 col = tempEntry.getKeyColumn(i);
              if (!tempEntry.isMatched(col)) {
                matched = false;
                break;
              }
            }
          }

          // disallow
          if (count == 0 || !matched)
            throw ErrorCodes.toException(405);
          return;
        }

        // A statement without a WHERE clause is rejected. One whose WHERE has no key column, or
        // leaves a key column unmatched, is rejected as well.
        throw ErrorCodes.toException(405);
      }
    }
  }

  /**
   * Apply the cached values to the columns of the select node.
   *
   * @param config The connection configuration.
   * @param node   The unbound select node.
   * @param source The collection of columns per table label.
   * @throws Exception Thrown if an error occurs.
   */
  private static void applyCachedRows(Config config,
                                      SelectNode node,
                                      Hashtable<String, CacheEntry> source)
      throws Exception {
    if (node == null ||
        source == null)
      return;

    // skip nodes that have a subquery
    boolean locked = node.getSubquery() != null;
    // Columns fed by a subquery get no cached values.
    if (locked)
      return;

    CacheEntry tempEntry = source.get(node.getLabel().toLowerCase());
    if (tempEntry != null) {
      NodeList<ColumnNode> columns = node.getColumns();
      for (ColumnNode column : columns)
        applyCachedValue(config, column, tempEntry);
    }
  }

  /**
   * Check to see if all expression operators match an operator
   * type.
   *
   * @param expr     The expression.
   * @param operator The type of logical operator the expression must contain.
   * @return True if all operators match the type; false otherwise.
   */
  private static boolean matchesLogicalOperator(Expression expr, LogicOperator operator) {
    if (expr instanceof BinaryExpression) {
      BinaryExpression bexpr = (BinaryExpression) expr;
      if (bexpr.getLogicOperator() != operator) return false;
      if (!matchesLogicalOperator(bexpr.getLeft(), operator)) return false;
      if (!matchesLogicalOperator(bexpr.getRight(), operator)) return false;
    }

    return true;
  }

  /**
   * Check to see if all expression operators match an operator
   * type.
   *
   * @param expr     The expression.
   * @param operator The type of compare operator the expression must contain.
   * @return True if all operators match the type; false otherwise.
   */
  private static boolean matchesComparisonOperator(Expression expr, CompareOp operator) {
    if (expr instanceof BinaryExpression) {
      BinaryExpression bexpr = (BinaryExpression) expr;
      if (!matchesComparisonOperator(bexpr.getLeft(), operator)) return false;
      if (!matchesComparisonOperator(bexpr.getRight(), operator)) return false;
    } else if (expr instanceof BinaryPredicate) {
      BinaryPredicate pred = (BinaryPredicate) expr;
      if (pred.getCompareOperator() != operator) return false;
    }

    return true;
  }

  /**
   * Check to see if the where clause uses a complete key lookup of AND operators.
   *
   * @param wc          The where clause.
   * @param keys        The defined key columns.
   * @param optionalkey The undefined key columns.
   * @return True if the clause involves only keys and ANDs, false if not.
   */
  private boolean isWhereCoveredByKeys(AbstractRowProcessor wc, NodeList<ColumnNode> keys, NodeList<ColumnNode> optionalkey) {
    // A null clause, or one with no BinaryExpression, passes both operator checks.
    if (!matchesLogicalOperator(wc, LogicOperator.And))
      return false;

    if (!matchesComparisonOperator(wc, CompareOp.EQUAL))
      return false;

    // With no defined key columns, any clause made only of AND and "=" counts as covered.
    if (keys.size() == 0)
      return true;

    List predicates = PredicateHelper.collectColumns(wc);
    if (predicates == null ||
        predicates.size() == 0)
      return false;

    // find the name of the field
    Hashtable temp = new Hashtable();
    for (Object predicate : predicates) {
      ColumnNode column = (ColumnNode) predicate;
      temp.put(column.getName().toLowerCase(), column);
    }

    // check the defined keys first
    for (ColumnNode key : keys) {
      String fieldName = key.getName();
      if (!temp.containsKey(fieldName.toLowerCase()))
        return false;
    }

    // count the optional keys that appear in the where clause
    int matchcount = 0;
    for (ColumnNode columnNode : optionalkey) {
      if (temp.containsKey(columnNode.getName().toLowerCase()))
        matchcount++;
    }

    // The clause is covered only if every column it uses is a defined key or an optional key. With
    // keys {id} and optional {code}, "id=1 AND code=2" gives 1 + 1 == 2 (true), while "id=1 AND
    // name='x'" gives 1 + 0 != 2 (false). Names are lowercased, so a column repeated in the clause
    // counts once.
    return (keys.size() + matchcount) == temp.size();
  }

  /**
   * Only include columns that are matched by a defined key.
   *
   * @param selectedCols The selected columns.
   * @param keys         The defined keys.
   * @return The columns that are defined.
   * @throws Exception Thrown if an error occurs.
   */
  private ColumnInfo3[] selectKeyColumns(NodeList<ColumnNode> selectedCols, ColumnInfo3[] keys) throws Exception {
    // Result: non-key columns named in the SET list (in table order), followed by every key
    // column. With table columns [id(key), a, b] and SET [b], the result is [b, id].
    ArrayList allKeys = new ArrayList();
    ArrayList undefinedKeys = new ArrayList();
    for (ColumnInfo3 key : keys) {
      // track the undefined keys
      if (key.isKey()) {
        undefinedKeys.add(key);
        continue;
      }

      // locate the key in the columns
      if (selectedCols != null) {
        for (ColumnNode item : selectedCols) {
          if (item.getName().equalsIgnoreCase(key.getName())) {
            allKeys.add(key);
            break;
          }
        }
      }
    }

    allKeys.addAll(undefinedKeys);
    return (ColumnInfo3[]) allKeys.toArray(new ColumnInfo3[allKeys.size()]);
  }

  /**
   * Create the value bucket for key columns.
   *
   * @param selectedCols The data updated columns.
   * @param keys         The table keys.
   * @param map          The bind position hash map.
   * @param values       Vector containing the key values.
   * @throws Exception Thrown if an error occurs.
   */
  private void bindKeyValues(NodeList<ColumnNode> selectedCols, ColumnInfo3[] keys, HashMap map, Vector values) throws Exception {
    // Positions: SET columns take 0..n-1 under their lowercased names, then keys take n.. under
    // their names as given. With SET [a, b] and key id, the map is a→0, b→1, id→2. A constant NULL
    // becomes a typed null literal, and a non-constant value becomes the text NULL.
    int index = 0;
    if (selectedCols != null) {
      Converter converter = connection.getConverter();
      for (ColumnNode selectedCol : selectedCols) {
        // now put the value
        ConstantValue cv = selectedCol.getConstant();
        if (cv != null) {
          if (DataType.NULL == cv.getType()) {
            values.add(TypeHelper.toLiteral((Object) null,
                getLiteralType()));
          } else {
            values.add(converter.toSqlString(cv.getValue()));
          }
        } else {
          values.add("NULL");
        }
        map.put(selectedCol.getName().toLowerCase(), index++);
      }
    }

    // now append the keys
    if (keys != null) {
      for (ColumnInfo3 key : keys)
        map.put(key.getName(), index++);
    }
  }

  /**
   * Create the value bucket for row values.
   *
   * @param selectedCols The data updated columns.
   * @param keys         The table keys.
   * @param map          The bind position hash map.
   * @param values       Vector containing the row values.
   * @throws Exception Thrown if an error occurs.
   */
  private void bindRowValues(NodeList<ColumnNode> selectedCols, ColumnInfo3[] keys, HashMap map, Vector values) throws Exception {
    int index = 0;
    if (selectedCols != null) {
      Converter converter = connection.getConverter();
      for (int i = 0; i < selectedCols.size(); i++) {
        ColumnNode selectedCol = selectedCols.get(i);

        // now put the value
        map.put(selectedCol.getName().toLowerCase(), index++);

        // ignore columns with place holders
        if ((selectedCol.getExpression() instanceof ExpressionColumn) ||
            (selectedCol.getExpression() instanceof FunctionCall)) {
          continue;
        }

        ConstantValue cv = selectedCol.getConstant();
        if (cv != null) {
          if (DataType.NULL == cv.getType()) {
            values.set(i, TypeHelper.toLiteral((Object) null,
                getLiteralType()));
          } else {
            values.set(i, converter.toSqlString(cv.getValue()));
          }
        } else {
          values.set(i, "NULL");
        }
      }
    }

    // now append the keys
    if (keys != null) {
      for (ColumnInfo3 key : keys)
        map.put(key.getName(), index++);
    }
  }

  /**
   * Filters out the specified columns.
   *
   * @param columns The source columns.
   * @param keys    The keys being excluded.
   * @return The filtered columns, or null if none remain.
   */
  private NodeList<ColumnNode> excludeColumns(NodeList<ColumnNode> columns, ColumnInfo3[] keys) {
    if (columns == null) {
      return null;
    }

    NodeList<ColumnNode> retVal = new NodeList<>();

    for (ColumnNode column : columns) {
      boolean found = false;

      String fieldName = column.getName();
      for (ColumnInfo3 key : keys) {
        // Only key columns exclude a SET column, and names match case-insensitively.
        found = key.isKey() && fieldName.equalsIgnoreCase(key.getName());
        if (found) {
          break;
        }
      }

      if (!found) {
        retVal.add(column);
      }
    }

    // When every SET column is a key, the result is null rather than an empty list.
    return retVal.size() == 0 ? null : retVal;
  }

  /**
   * Create an update command that updates every row returned to the
   * data set.
   *
   * @param sourceData The source rows to be updated.
   * @return The DataSet containing the command update status information.
   * @throws Exception Thrown if an error occurs.
   */
  private DataSet updateRowsWithCache(DataSet sourceData)
      throws Exception {
    TempTableWriter transfer = connection.createTempTableWriter();

    try {
      // get the columns contained in the rowset
      ColumnInfo3[] tableColumns = sourceData.getColumns();
      NodeList<ColumnNode> columns;
      if (connection.getBoolean(ConnectionProperty.AllowUpdateKeys, false)) {
        columns = getStatement().getRootNode().getColumns();
      } else {
        columns = excludeColumns(getStatement().getRootNode().getColumns(), tableColumns);
      }

      // create the transfer table
      ColumnInfo3[] keys = connection.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());
      ColumnInfo3[] transferColumns = selectKeyColumns(columns, keys);
      SqlGenerator.getInstance();
      transfer.createTable(targetTable, transferColumns);

      // initialize the opt item values
      Converter converter = connection.getConverter();
      HashMap columnsMapper = new HashMap();
      Vector values = new Vector();

      // just pull out the primary keys
      bindKeyValues(columns, tableColumns, columnsMapper, values);

      List values2 = new ArrayList();
      int count = 0;
      while (sourceData.next()) {
        // reset the array and record
        values2.clear();

        // put in the table key column values
        ColumnReference holder = ColumnReferenceFactory.createDefault();
        holder.setLiteral(true);
        // Each row starts from a copy of the constant SET values, so the shared template is never
        // changed. The row's own values are then appended after it.
        Vector transcripted = (Vector) values.clone();
        for (int i = 0; i < sourceData.getColumnCount(); i++) {
          Object val = sourceData.getValue(i);

          values2.add(val);
          transcripted.add(converter.toSqlString(val));
        }

        holder.setColumnMap(columnsMapper);
        holder.setValues(transcripted);
        transfer.insertRow(targetTable, holder);

        count++;
      }

      // Zero rows report an update count of 0 without touching the server. A single row is updated
      // directly. More rows go through one bulk statement over the temp table.
      if (count == 0) {
        return new EmptyDataSet(connection, null).setUpdateCount(0).build();
      } else if (count == 1) {
        // reset the transfer table before building the update command
        transfer.dropTable(targetTable);

        // just do the update
        return updateRowsIndividually(sourceData, values2);
      } else {
        // build the update command using the server attributes
        NameParser stmt = NameParser.parse(buildBulkUpdateSql(columns, tableColumns));
        return executeUpdate(stmt, null);
      }
    } finally {
      // the update operation is complete so reset the table
      transfer.dropTable(targetTable);
      transfer.close();
    }
  }

  /**
   * Create an update command that updates every row returned to the
   * data set using parameters for each column.
   *
   * @param sourceData The source rows to be updated.
   * @return The DataSet containing the command update status information.
   * @throws Exception Thrown if an error occurs.
   */
  private DataSet updateRowsWithPlaceholders(DataSet sourceData)
      throws Exception {
    TempTableWriter transfer = connection.createTempTableWriter();

    try {
      // get the columns of the table
      ColumnInfo3[] keys = connection.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());

      // add the additional columns needed for the update
      ColumnInfo3[] placeholders = extractTableColumns(keys);

      // filter out the key columns
      NodeList<ColumnNode> columns;
      if (connection.getBoolean(ConnectionProperty.AllowUpdateKeys, false)) {
        columns = getStatement().getRootNode().getColumns();
      } else {
        columns = excludeColumns(getStatement().getRootNode().getColumns(), placeholders);
      }
      // Every SET column is a key: nothing is left to set (as SqlGenerator.buildUpdate reports).
      if (columns == null)
        throw ErrorFactory.create("Update", "The UPDATE statement sets no column.", new Object[]{});

      // create the transfer table
      transfer.createTable(targetTable, selectKeyColumns(columns, keys));

      // initialize the opt item values
      Converter converter = connection.getConverter();
      HashMap columnsMapper = new HashMap();
      Vector values = new Vector();
      // bindRowValues writes by position with set(), so the vector must be presized to every SET
      // column plus every key. Slots it leaves null are the ones the row loop fills.
      values.setSize(columns.size() + placeholders.length);

      // just pull out the primary keys
      bindRowValues(columns, placeholders, columnsMapper, values);

      List values2 = new ArrayList();
      int count = 0;
      while (sourceData.next()) {
        // reset the array and record
        values2.clear();

        // put in the table key column values
        ColumnReference holder = ColumnReferenceFactory.createDefault();
        holder.setLiteral(true);
        Vector transcripted = (Vector) values.clone();
        int placeHolderIndex = 0;
        for (int i = 0; i < sourceData.getColumnCount(); i++) {
          Object val = sourceData.getValue(i);
          values2.add(val);

          String typedValue = converter.toSqlString(val);

          // replace the placeholder values
          while (transcripted.get(placeHolderIndex) != null)
            placeHolderIndex++;

          transcripted.set(placeHolderIndex, TypeHelper.toLiteral(typedValue,
              getLiteralType()));
          placeHolderIndex++;
        }

        holder.setColumnMap(columnsMapper);
        holder.setValues(transcripted);
        transfer.insertRow(targetTable, holder);

        count++;
      }

      if (count == 0) {
        return new EmptyDataSet(connection, null).setUpdateCount(0).build();
      } else if (count == 1) {
        // reset the transfer table before building the update command
        transfer.dropTable(targetTable);

        // just do the update
        return updateRowsBatched(sourceData, values2);
      } else {
        // build the update command using the server attributes
        NameParser stmt = NameParser.parse(buildBulkUpdateSql(columns, placeholders));
        return executeUpdate(stmt, null);
      }
    } finally {
      // the update operation is complete so reset the table
      transfer.dropTable(targetTable);
      transfer.close();
    }
  }

  /**
   * Collect the key columns.
   *
   * @param keys Collection of columns to extract from.
   * @return Array of key columns.
   */
  private ColumnInfo3[] extractTableColumns(ColumnInfo3[] keys) {
    CacheEntry generatedKeys = new CacheEntry();
    for (int i = 0; i < keys.length; i++) {
      ColumnInfo3 key = keys[i];
      if (key.isKey()) {
        generatedKeys.addColumn(key);
      }
    }

    return generatedKeys.toArray();
  }
  //endregion

  //region Internal Implementation.

  /**
   * Create an update command that updates every row returned to the
   * data set.
   *
   * @param sourceData The source rows to be updated.
   * @return The DataSet containing the command update status information.
   * @throws Exception Thrown if an error occurs.
   */
  private DataSet updateRowsIndividually(DataSet sourceData, List<Object> existingValues)
      throws Exception {
    // get the columns contained in the rowset
    ColumnInfo3[] tableColumns = sourceData.getColumns();
    NodeList<ColumnNode> columns;
    if (connection.getBoolean(ConnectionProperty.AllowUpdateKeys, false)) {
      columns = statement.getRootNode().getColumns();
    } else {
      columns = excludeColumns(getStatement().getRootNode().getColumns(), tableColumns);
    }

    // create the select command
    String selectCommand = buildSelectSql(columns);

    // process each row
    int count = 0;
    ItemList sourceParams = parameters;
    List extraRows = new ArrayList();
    // The row already read by the caller is handled first, then any rows still left in sourceData.
    if (existingValues != null && existingValues.size() > 0) {
      extraRows.add(existingValues.toArray());
    }

    while (sourceData.next()) {
      // there is still data to read so create an object
      Object[] values = new Object[tableColumns.length];
      for (int i = 0; i < tableColumns.length; i++) {
        values[i] = sourceData.getValue(i);
      }
      extraRows.add(values);
    }

    // Each row runs as its own statement, and the affected-row counts are summed.
    for (int z = 0; z < extraRows.size(); z++) {
      // create the where clause based on the unique ids
      StringBuilder sb = new StringBuilder(selectCommand);
      sb.append(" WHERE ");

      ItemList params = new ItemList();
      // New parameters are numbered after the statement's own parameters so the names cannot
      // clash. With 2 existing parameters, the first key value binds as @3.
      int paramIndex = sourceParams.size() + 1;
      for (ParamInfo param : sourceParams) {
        params.add(param);
      }

      Object[] values = (Object[]) extraRows.get(z);
      // Every row, including the one passed in, must have the same column count as sourceData.
      for (int i = 0; i < sourceData.getColumnCount(); i++) {
        Object fieldValue = values[i];
        if (i > 0)
          sb.append(" AND ");

        // create the where clause
        if (!StringHelper.isNullOrEmpty(tableColumns[i].getTableName()))
          sb.append("[").append(IdentifierEscaper.escape(tableColumns[i].getTableName(), "[", "]")).append("].");
        sb.append("[").append(IdentifierEscaper.escape(tableColumns[i].getName(), "[", "]")).append("]");
        // A null key is matched with IS NULL because "= NULL" never matches a row in SQL. No
        // parameter is consumed for it.
        if (fieldValue == null) {
          sb.append(" IS NULL");
        } else {
          String name = Integer.valueOf(paramIndex++).toString();
          params.add(new ParamInfo(name, tableColumns[i].getType(), fieldValue));

          // add the left hand side
          sb.append("=").append("@" + name);
        }
      }

      // append the end of the command
      String command = sb.toString();
      DataSet dr = null;
      try {
        dr = executeQuery(NameParser.parse(command), params);
        count += dr.getAffectedRows();
      } finally {
        if (dr != null) dr.close();
      }
    }

    // return the number of updated rows
    return new EmptyDataSet(connection, null).setUpdateCount(count).build();
  }

  /**
   * Create an update command that updates every row returned to the
   * data set.
   *
   * @param sourceData The source rows to be updated.
   * @return The DataSet containing the command update status information.
   * @throws Exception Thrown if an error occurs.
   */
  private DataSet updateRowsBatched(DataSet sourceData, List<Object> existingValues)
      throws Exception {
    // get the columns of the table
    ColumnInfo3[] keys = connection.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());

    // add the additional columns needed for the update
    ColumnInfo3[] tableColumns = extractTableColumns(keys);

    // filter out the key columns
    NodeList<ColumnNode> srcColumns;
    if (connection.getBoolean(ConnectionProperty.AllowUpdateKeys, false)) {
      srcColumns = statement.getRootNode().getColumns();
    } else {
      srcColumns = excludeColumns(getStatement().getRootNode().getColumns(), tableColumns);
    }

    // Lookup of all target-table columns, used to type the placeholder parameters.
    CacheEntry tables = new CacheEntry(keys);
    CacheEntry columns = new CacheEntry();

    // create the bucket source parameters
    ItemList sourceParams = parameters;
    int paramIndex = sourceParams.size() + 1;

    // create the bucket for the data bind
    NodeList temp = new NodeList();
    for (int i = 0; srcColumns != null && i < srcColumns.size(); i++) {
      // get the column node
      ColumnNode srcColumn = srcColumns.get(i);

      // is this a named or noname parameter
      SqlExpr funcCall = srcColumn.getExpression();
      if ((funcCall instanceof ExpressionColumn) ||
          (funcCall instanceof FunctionCall)) {
        // replace the column value
        ColumnRef ref = new ColumnRef("@" + paramIndex, (String) null);
        paramIndex++;
        temp.add(new ExpressionColumn(srcColumn.getTable(), srcColumn.getName(), srcColumn.getAlias(), ref));

        // only get the columns included in the list
        int keyIndex = tables.indexOf(srcColumn.getName(), srcColumn.getName());
        // A placeholder column must exist in the target table, because its type is needed to bind
        // the parameter.
        if (keyIndex == -1)
          throw ErrorFactory.create("Update", "The column [{0}] does not exist.", new Object[]{srcColumn.getName()});
        columns.addColumn(tables.getColumn(keyIndex));
      } else {
        temp.add(srcColumn);
      }
    }

    // create the entire update statement
    SqlGenerator generator = SqlGenerator.getInstance();
    SelectNode temp2 = new SelectNode(null);
    temp2.setParent(targetTable);
    temp2.setColumns(temp);
    String selectCommand = generator.buildUpdate(temp2);

    // append the key columns used in the where clause
    for (int i = 0; i < tableColumns.length; i++) {
      // Key columns go after the placeholder columns, so positions in this entry line up with
      // positions in each source row. queryRowsWithPlaceholders selects the values in that same
      // order.
      columns.addColumn(tableColumns[i]);
    }

    // process each row
    int count = 0;
    List extraRows = new ArrayList();
    if (existingValues != null && existingValues.size() > 0) {
      extraRows.add(existingValues.toArray());
    }

    while (sourceData.next()) {
      // there is still data to read so create an object
      Object[] values = new Object[sourceData.getColumns().length];
      for (int i = 0; i < sourceData.getColumns().length; i++) {
        values[i] = sourceData.getValue(i);
      }
      extraRows.add(values);
    }

    for (int z = 0; z < extraRows.size(); z++) {
      // create the where clause based on the unique ids
      StringBuilder sb = new StringBuilder(selectCommand);
      sb.append(" WHERE ");

      ItemList params = new ItemList();
      // Numbering restarts for every row, so each statement reuses the names after the caller's
      // parameters, e.g. @3 and @4. Each row gets its own parameter list.
      int rowParamIndex = sourceParams.size() + 1;
      // The number of placeholder parameters added to the SET clause. With 2 statement parameters
      // and placeholders b and c, paramIndex ends at 5, so paramLength = 5 - 2 - 1 = 2.
      int paramLength = paramIndex - sourceParams.size() - 1;
      for (ParamInfo param : sourceParams) {
        params.add(param);
      }

      Object[] values = (Object[]) extraRows.get(z);

      // create parameters for the placeholder columns
      int index = 0;
      // The first paramLength values of a row belong to the placeholder columns, in the same order
      // as the @n names in the SET clause. The remaining values are key values for the WHERE
      // clause.
      while (index < paramLength) {
        Object fieldValue = values[index];
        index++;

        // create a value for the parameters
        String name = Integer.valueOf(rowParamIndex++).toString();
        params.add(new ParamInfo(name, columns.getColumn(index - 1).getType(), fieldValue));
      }

      while (index < sourceData.getColumnCount()) {
        Object fieldValue = values[index];
        // Only the first WHERE term is written without " AND ". That term sits at index
        // paramLength.
        if (index > paramLength)
          sb.append(" AND ");

        // create the where clause
        if (!StringHelper.isNullOrEmpty(columns.getColumn(index).getTableName()))
          sb.append("[").append(IdentifierEscaper.escape(columns.getColumn(index).getTableName(), "[", "]")).append("].");
        sb.append("[").append(IdentifierEscaper.escape(columns.getColumn(index).getName(), "[", "]")).append("]");
        if (fieldValue == null) {
          sb.append(" IS NULL");
          index++;
        } else {
          String name = Integer.valueOf(rowParamIndex++).toString();
          params.add(new ParamInfo(name, columns.getColumn(index).getType(), fieldValue));
          index++;

          // add the left hand side
          sb.append("=").append("@" + name);
        }
      }

      // append the end of the command
      String command = sb.toString();
      DataSet dr = null;
      try {
        dr = executeQuery(NameParser.parse(command), params);
        count += dr.getAffectedRows();
      } finally {
        if (dr != null) dr.close();
      }
    }

    // return the number of updated rows
    return new EmptyDataSet(connection, null).setUpdateCount(count).build();
  }
  //endregion
}
