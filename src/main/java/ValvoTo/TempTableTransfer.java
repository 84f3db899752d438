/*
 * Writes rows into a target table by loading them first into a temporary table and then merging
 * that table into the target. transferRows builds the temp table name and creates the table,
 * either from the source columns or from the destination metadata. It inserts the rows, merges
 * them with mergeIntoTarget, and always tries to drop the temp table afterwards. When the executor
 * returns a bulk copy object, the overridden addBatch and flushBatch buffer the rows and write
 * them through it; otherwise they defer to the base class's prepared-statement batching.
 */
package ValvoTo;

import java.sql.PreparedStatement;
import java.util.Vector;

class TempTableTransfer
    extends BaseBulkStatement
{
  // temporary rows cache
  private Vector<Vector> bufferedRows;

  /** 构造临时表传送器 */
  public TempTableTransfer(SqlExecutor sqlExecutor, ExecutionContext executionContext, int transferMode)
  {
    super(sqlExecutor, executionContext, transferMode);
  }

  @Override
  public ChangeInfo transferRows(DataSet readerDataSet, PropertyPath tablePath,
      ColumnInfo3[] columnInfoList, Integer[] columnIndexList, AlterOptions callerAlterOptions) throws Exception
  {
    // This stays null if no rows were inserted or a step fails before the insert; the end of the
    // method turns null into an empty ChangeInfo.
    ChangeInfo returnInfo = null;
    PreparedStatement preparedStatement = null;
    // It is declared before the try so the finally block can drop the table. It stays null until a
    // name is built, so an early failure drops nothing.
    PropertyPath tempTablePath = null;
    try
    {
      if (observer != null)
        observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
            "Begin to transfer rows into the table {0}.",
            new String[] { tablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
      // Naming, creating, inserting and merging all run while holding the executor's lock. The
      // final log and the drop in finally run after the lock is released.
      synchronized (executor.getLock())
      {
        // 根据参数生成临时表名。 generate tempTablePath by parameters
        String tempTableName = callerAlterOptions.tempTableSuffix;
        // An empty suffix falls back to a fixed default suffix.
        if (DriverUtils.isEmpty(tempTableName))
          tempTableName = "cdata_d_temp";
        // Example: with suffix x, name orders and an empty table part, the temp name is orders_x.
        // With table part t, it becomes t_orders_x. The schema and table parts are kept.
        if (DriverUtils.isEmpty(tablePath.getTable()))
          tempTablePath = new PropertyPath(tablePath.getSchema(), tablePath.getTable(),
              tablePath.getName() + "_" + tempTableName);
        else
          tempTablePath = new PropertyPath(tablePath.getSchema(), tablePath.getTable(),
              tablePath.getTable() + "_" + tablePath.getName() + "_" + tempTableName);
        // The resolved path replaces the built one, and every later step, including the drop, uses
        // it.
        tempTablePath = executor.resolveTablePath(tempTablePath);
        // From source: the temp table copies the reader's columns, and every column is bound by
        // position. Otherwise the temp table follows the destination, and the caller's column list
        // and index mapping are used.
        if (callerAlterOptions.createFromSource)
        {
          // 复制源表元数据，生成临时表用于写入。 The temp table definition is as the source metadata
          tempTablePath = recreateTempTable(tempTablePath, readerDataSet.getColumns(),
              callerAlterOptions.tempTableKind);
          if (observer != null)
            observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                "The temporary table {0} was created by source metadata. ",
                new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          // 获取插入命令
          preparedStatement = prepareInsert(tempTablePath, readerDataSet.getColumns(),
              identityIndexes(readerDataSet.getColumns()), callerAlterOptions);
          // 批量复制
          AlterOptions _insertOptions = callerAlterOptions.clone();
          // A negative bulk batch size is derived from batchSize, so 100 gives 50000. Only the
          // clone is changed, and the caller's options stay as they were.
          if (_insertOptions.bulkBatchSize < 0)
            _insertOptions.bulkBatchSize = _insertOptions.batchSize * 500;
          // bulkCopy is the inherited field that the addBatch and flushBatch overrides test. A
          // null result keeps the prepared-statement path.
          bulkCopy = executor.createBulkCopy(callerAlterOptions);
          if (bulkCopy != null)
          {
            bulkCopy.setDestinationTable(tempTablePath);
            bulkCopy.setColumns(readerDataSet.getColumns());
            if (observer != null)
              observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                  "Use the BulkCopy mode to insert data to temporary table {0}",
                  new String[] { bulkCopy.getTableName(), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          }
          try
          {
            // The temp table is locked only around the insert, and the finally block unlocks it
            // even when the insert throws.
            executor.lockTable(tempTablePath);
            returnInfo = insertRows(preparedStatement, readerDataSet, readerDataSet.getColumns(),
                identityIndexes(readerDataSet.getColumns()), _insertOptions);
          }
          finally
          {
            executor.unlockTable(tempTablePath);
          }
        }
        else
        {
          // 创建临时表
          tempTablePath = executor.createTempTable(tablePath, tempTablePath, true, callerAlterOptions);
          if (observer != null)
            observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                "The temporary table {0} was created by destination metadata. ",
                new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          // 获取插入命令
          preparedStatement = prepareInsert(tempTablePath, columnInfoList, columnIndexList,
              callerAlterOptions);
          // 批量复制
          AlterOptions _insertOptions = callerAlterOptions.clone();
          if (_insertOptions.bulkBatchSize < 0)
            _insertOptions.bulkBatchSize = _insertOptions.batchSize * 500;
          bulkCopy = executor.createBulkCopy(callerAlterOptions);
          if (bulkCopy != null)
          {
            bulkCopy.setDestinationTable(tempTablePath);
            // The bulk copy columns are the selected subset of columnInfoList, so the buffered
            // rows line up with them.
            bulkCopy.setColumns(TableCreator.selectColumns(columnInfoList, columnIndexList));
            if (observer != null)
              observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                  "Use the BulkCopy mode to insert data to temporary table {0}",
                  new String[] { bulkCopy.getTableName(), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          }
          try
          {
            executor.lockTable(tempTablePath);
            returnInfo = insertRows(preparedStatement, readerDataSet, columnInfoList, columnIndexList,
                _insertOptions);
          }
          finally
          {
            executor.unlockTable(tempTablePath);
          }
        }
        // A null returnInfo is logged as 0 rows.
        if (observer != null)
          observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
              "{0} row(s) is inserted into the temporary table {1}",
              new String[] { (returnInfo == null ? "0" : (returnInfo.affectedRows + "")),
                  tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " },
              "SQL ", "Bulk  ");
        // 合并数据
        mergeIntoTarget(tempTablePath, tablePath, callerAlterOptions);
        // This is logged only after mergeIntoTarget returns. A merge failure skips it and goes to
        // the catch block.
        if (observer != null)
          observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
              "Merge rows from table {0} to {1}",
              new String[] { tempTablePath.qualify('[', ']'), tablePath.qualify('[', ']'), "SQL ", "Bulk  " },
              "SQL ", "Bulk  ");
      }
      // The count reported here is the temp-table insert count; it is not a count returned by the
      // merge.
      if (observer != null)
        observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
            "{0} row(s) is inserted/updated into the table {1}.",
            new String[] { (returnInfo == null ? "0" : (returnInfo.affectedRows + "")),
                tablePath.qualify('[', ']'), "SQL ", "Bulk  " },
            "SQL ", "Bulk  ");
    }
    catch (Exception e)
    {
      if (observer != null)
        observer.log(5, "[" + executor.getQueryId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  "
            + "] [Temporary Table Mode] ",
            "Unable to transfer rows. " + DriverUtils.getErrorMessage(e), "SQL ", "Bulk  ");
      // The exception is rethrown after logging, and the finally block still drops the temp table
      // and closes the statement.
      throw e;
    }
    finally
    {
      // 删除临时表
      if (tempTablePath != null)
      {
        try
        {
          // A failed drop is only logged, so it never replaces the exception already being thrown
          // or the normal result.
          TableCreator.dropTable(executor, tempTablePath);
          if (observer != null)
            observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                "The temporary table {0} is deleted.",
                new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
        }
        catch (Exception e)
        {
          if (observer != null)
            observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
                "Unable to delete the temporary table: {0}. Error: {1}",
                new String[] { tempTablePath.qualify('[', ']'), DriverUtils.getErrorMessage(e), "SQL ",
                    "Bulk  " },
                "SQL ", "Bulk  ");
        }
      }
      // 释放插入命令
      if (preparedStatement != null)
        preparedStatement.close();
    }
    // Callers always get a ChangeInfo; when nothing was inserted it is an empty one.
    if (returnInfo == null)
      returnInfo = new ChangeInfo();
    return returnInfo;
  }

  // 准备临时表的insert语句
  @Override
  protected String buildInsertSql(PropertyPath tablePath, ColumnInfo3[] columnInfoList,
      Integer[] columnIndexList, AlterOptions callerAlterOptions) throws Exception
  {
    // Parameter names follow the position in columnInfoList, not the mapped index. Entries
    // mapped to -1 are skipped but still use up their number. For example, indexes [0,-1,2] bind
    // columns 0 and 2 to @p1 and @p3. Positions past the end of either list have no parameter.
    NodeList columnNodes = new NodeList();
    for (int i = 0; i < columnInfoList.length && i < columnIndexList.length; i++)
    {
      if (columnIndexList[i] != -1)
        columnNodes.add(new ExpressionColumn(columnInfoList[columnIndexList[i]].getName(),
            new ColumnRef("@p" + (i + 1))));
    }
    // The statement is built as a node, and executor.buildSql renders it to SQL text for the temp
    // table path.
    InsertStatement insertallocation = new InsertStatement(null);
    insertallocation.setTable(tablePath);
    insertallocation.setColumns(columnNodes);
    return executor.buildSql(insertallocation);
  }

  // 将缓存的行通过 bulkcopy 写入
  @Override
  protected ChangeInfo flushBatch(PreparedStatement preparedStatement) throws Exception
  {
    // Without a bulk copy object, the base class runs the batch.
    if (bulkCopy == null)
      return super.flushBatch(preparedStatement);
    try
    {
      // When nothing is buffered, the result keeps its default affected count and nothing is
      // written.
      ChangeInfo returnInfo = new ChangeInfo();
      // bulkcopy插入
      if (bufferedRows != null && bufferedRows.size() > 0)
      {
        // 创建DataSet
        DataSet tempDataSet = new EmptyDataSet(this.executor.connectionContext, null)
            .fill(bulkCopy.getColumns(), bufferedRows).getDataSet();
        // Command
        UpdateCommand2 _updateCommand = new UpdateCommand2(tempDataSet, this.executor.connectionContext);
        // The buffered rows are wrapped as a DataSet over bulkCopy's columns, so each row's values
        // must follow that column order.
        bulkCopy.write(_updateCommand);
        // The reported count is the number of buffered rows. If write throws, clear is not reached
        // and the rows stay buffered.
        returnInfo.affectedRows = bufferedRows.size();
        bufferedRows.clear();
      }
      return returnInfo;
    }
    finally
    {
    }
  }

  // 缓存一行参数
  @Override
  protected void addBatch(PreparedStatement preparedStatement, Object[] queryParameters) throws Exception
  {
    // This uses the same bulkCopy test as flushBatch, so rows are buffered only when flushBatch
    // will write them through the bulk copy.
    if (bulkCopy == null)
      super.addBatch(preparedStatement, queryParameters);
    else
    {
      // The buffer is created on first use and reused across batches on this instance.
      if (bufferedRows == null)
        bufferedRows = new Vector<Vector>();
      // The parameters are copied into a new Vector, so later reuse of the queryParameters array
      // does not change rows already buffered.
      Vector row = new Vector();
      for (int i = 0; i < queryParameters.length; i++)
        row.add(queryParameters[i]);
      bufferedRows.add(row);
    }
  }

  /*** 合并临时表数据到目标表
   * 
   * @param tempTablePath  临时表名
   * @param targetTablePath 目标表名
   * @param callerAlterOptions 选项 */
  protected void mergeIntoTarget(PropertyPath tempTablePath, PropertyPath targetTablePath, AlterOptions callerAlterOptions) throws Exception
  {
    // 是否需要事务
    boolean needTransaction = callerAlterOptions.useTransaction;
    // This records whether beginTransaction started a transaction, and endTransaction runs only in
    // that case.
    boolean transactionStarted = false;
    if (needTransaction)
      // 开始事务
      transactionStarted = beginTransaction();
    // The savepoint is set after the begin step, for any transactional merge.
    if (needTransaction)
      // 保存还原点
      executor.setSavepoint();
    try
    {
      executor.mergeTable(tempTablePath, targetTablePath, callerAlterOptions);
      if (needTransaction)
        // 提交事务
        executor.commit();
    }
    catch (Exception e)
    {
      // Rollback is tried only when a transaction was requested. A rollback failure is logged at
      // level 1, and the original merge exception is still rethrown.
      if (needTransaction)
      {
        try
        {
          // 还原事务
          executor.rollback();
        }
        catch (Exception e1)
        {
          if (observer != null)
            observer.log(1, "[" + executor.getQueryId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  " + "] ",
                "Unable to rollback transaction. Error: " + DriverUtils.getErrorMessage(e1), "SQL ", "Bulk  ");
        }
      }
      throw e;
    }
    finally
    {
      // 结束事务
      if (needTransaction && transactionStarted)
        endTransaction();
    }
  }

  // 重新生成临时表
  private PropertyPath recreateTempTable(PropertyPath tempTablePath, ColumnInfo3[] sourceColumns, String tableTarget)
      throws Exception
  {
    try
    {
      // A leftover table of the same name is dropped first. A failed drop is only logged, and
      // creation is still attempted.
      if (TableCreator.tableExists(executor, tempTablePath))
        TableCreator.dropTable(executor, tempTablePath);
      if (observer != null)
      {
        observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
            "The temporary table {0} was dropped.",
            new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
      }
    }
    catch (Exception e)
    {
      if (observer != null)
      {
        observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
            "Unable to drop the temporary table {0}.",
            new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
      }
    }
    // 生成临时表
    TableCreator.createTable(executor, tempTablePath, sourceColumns, executor.getCreateOptions(false), null);
    if (observer != null)
      observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
          "The temporary table {0} was created.",
          new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
    // The same path that was passed in is returned.
    return tempTablePath;
  }

  // 返回按原顺序排列的全部列索引 (0..n-1)
  private Integer[] identityIndexes(ColumnInfo3[] sourceColumns)
  {
    // Example: three source columns give [0,1,2], so buildInsertSql binds the columns to @p1, @p2
    // and @p3.
    Integer[] sourceColumnList = new Integer[sourceColumns.length];
    for (int i = 0; i < sourceColumns.length; i++)
      sourceColumnList[i] = i;
    return sourceColumnList;
  }
}
